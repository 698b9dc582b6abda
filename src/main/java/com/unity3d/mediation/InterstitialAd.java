/*
 * Interstitial ad unit built on AbstractAdUnit, which does the loading and showing; this class
 * supplies the interstitial waterfall factory and turns a show call into callbacks that report to
 * the app's listener. The callback carries the load's line item, network, request id, usage type
 * and tracking data, so show events are tagged with the ad that loaded.
 */
package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapterShowListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialListener;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;

/**
 * An interstitial ad unit: load it, then show it full screen.
 */
public class InterstitialAd extends AbstractAdUnit<InterstitialListener, InterstitialAdapterShowListener,
        com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAd> {

    public InterstitialAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId, ProtoAdFormat.AD_UNIT_FORMAT_INTERSTITIAL);
    }

    @Override
    public WaterfallAdapterFactory<com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAd> createWaterfall() {
        return new InterstitialWaterfallService(activity);
    }

    public void show(@Nullable IInterstitialAdShowListener listener) {
        InterstitialShowCallback callback = null;
        // Callbacks are built only for a listener on a LOADED unit; in every other case showAd
        // receives null callbacks.
        if (listener != null && adState.getState() == AdState.LOADED) {
            callback = new InterstitialShowCallback(this, listener, sessionTracker, eventTracker,
                    lineItemId.get(), adapterNetworkRef.get(), adUnitId, impressionData,
                    trackingRef.get(), impressionReportingEnabled, loadRequestId.get(),
                    usageTypeRef.get(), activity, 1);
        }
        // Adapts the app listener to the failure callback, or passes null when there is no
        // listener.
        showAd(listener == null ? null : (error, message) -> listener.onInterstitialFailedShow(this, error, message),
                callback);
    }
}
