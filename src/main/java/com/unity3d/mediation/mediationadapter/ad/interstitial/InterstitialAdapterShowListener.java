/*
 * Show parameters of an interstitial ad that also receive its show events: shown, impression,
 * click and close, or a failure with its reason.
 */
package com.unity3d.mediation.mediationadapter.ad.interstitial;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.AdapterShowParameters;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;

public interface InterstitialAdapterShowListener extends AdapterShowParameters {
    void onShowed();

    void onImpression();

    void onClicked();

    void onClosed();

    void onShowFailed(@NonNull ShowError2 error, @NonNull String message);
}
