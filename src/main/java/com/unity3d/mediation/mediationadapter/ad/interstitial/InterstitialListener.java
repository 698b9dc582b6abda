/*
 * Load listener of an interstitial ad: told when the ad loads, or given the error and message on
 * failure.
 */
package com.unity3d.mediation.mediationadapter.ad.interstitial;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.AdapterLoadListener;
import com.unity3d.mediation.mediationadapter.errors.AdError;

public interface InterstitialListener extends AdapterLoadListener {
    void onAdLoaded();

    void onAdLoadFailed(@NonNull AdError adError, @NonNull String message);
}
