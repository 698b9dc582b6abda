package com.unity3d.mediation;

import com.unity3d.mediation.errors.ShowError;

/**
 * Told, on the main thread, what happens while an interstitial ad shows.
 */
public interface IInterstitialAdShowListener {
    void onInterstitialShowed(InterstitialAd interstitialAd);

    void onInterstitialClicked(InterstitialAd interstitialAd);

    void onInterstitialClosed(InterstitialAd interstitialAd);

    void onInterstitialFailedShow(InterstitialAd interstitialAd, ShowError error, String msg);
}
