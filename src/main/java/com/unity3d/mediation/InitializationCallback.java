/*
 * Defers an ad load until SDK initialization finishes. Success starts the ad unit's load with the
 * stored listener. Failure is reported to that listener as an SDK_NOT_INITIALIZED load error,
 * passing the initialization message through.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.ad.AdLoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;

public class InitializationCallback implements IInitializationListener {
    public final AbstractAdUnit abstractAdUnit;
    public final AdLoadListener adLoadListener;

    public InitializationCallback(AbstractAdUnit abstractAdUnit, AdLoadListener adLoadListener) {
        this.abstractAdUnit = abstractAdUnit;
        this.adLoadListener = adLoadListener;
    }

    @Override
    public void onInitializationComplete() {
        abstractAdUnit.loadAd(adLoadListener);
    }

    @Override
    public void onInitializationFailed(SdkInitializationError errorType, String errorMessage) {
        adLoadListener.onAdFailedLoad(LoadError.SDK_NOT_INITIALIZED, errorMessage);
    }
}
