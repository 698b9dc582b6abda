package com.unity3d.mediation;

import com.unity3d.mediation.errors.SdkInitializationError;

/**
 * Told, on the main thread, how the SDK's initialization ended.
 */
public interface IInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(SdkInitializationError errorCode, String message);
}
