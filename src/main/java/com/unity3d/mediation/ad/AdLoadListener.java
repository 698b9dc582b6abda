package com.unity3d.mediation.ad;

import com.unity3d.mediation.errors.LoadError;

/**
 * Told the result of an ad unit's load.
 */
public interface AdLoadListener {
    void onAdLoaded();

    void onAdFailedLoad(LoadError error, String message);
}
