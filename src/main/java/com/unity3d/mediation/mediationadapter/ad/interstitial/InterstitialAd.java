/*
 * An interstitial ad loaded with an InterstitialListener and shown with show-event callbacks.
 */
package com.unity3d.mediation.mediationadapter.ad.interstitial;

import com.unity3d.mediation.mediationadapter.ad.AdapterAd;

public interface InterstitialAd extends AdapterAd<InterstitialListener, InterstitialAdapterShowListener> {
}
