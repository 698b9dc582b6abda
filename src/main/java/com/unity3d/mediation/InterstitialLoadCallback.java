/*
 * Bridges an interstitial ad's load outcome back into the waterfall: success hands the ad to the
 * waterfall callback, and failure forwards the ad error and message unchanged, so the waterfall
 * decides what happens next.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialListener;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;

public class InterstitialLoadCallback implements InterstitialListener {

    @NonNull
    public final WaterfallCallback callback;

    @NonNull
    public final InterstitialAd adapter;

    public InterstitialLoadCallback(@NonNull InterstitialWaterfallService interstitialWaterfallService, @NonNull WaterfallCallback callback, @NonNull InterstitialAd adapter) {
        this.callback = callback;
        this.adapter = adapter;

    }

    @Override
    public void onAdLoaded() {
        // Reports the ad instance given at construction; InterstitialWaterfallService passes the
        // same ad whose load this listener observes.
        callback.onSuccess(adapter);
    }

    @Override
    public void onAdLoadFailed(@NonNull AdError adError, @NonNull String message) {
        callback.onLoadFailed(adError, message);
    }
}
