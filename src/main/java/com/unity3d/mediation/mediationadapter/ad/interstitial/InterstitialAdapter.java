/*
 * Creates an interstitial ad bound to an Activity and configured by the given adapter settings.
 */
package com.unity3d.mediation.mediationadapter.ad.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdapterSettings;

public interface InterstitialAdapter {
    @NonNull
    InterstitialAd createAd(@NonNull Activity activity, @NonNull AdapterSettings adapterSettings);
}
