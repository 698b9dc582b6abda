/*
 * Receives an adapter's initialization result: success, or an error with a message.
 */
package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.mediationadapter.errors.MediationError;

public interface AdapterInitListener {
    void onInitSucceeded();
    void onInitFailed(MediationError error, String message);
}
