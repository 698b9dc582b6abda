/*
 * Bridges a rewarded ad's load result to the waterfall: success passes the captured ad to
 * onSuccess, and failure forwards the error and message to onLoadFailed.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedLoadCallback;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;

public class RewardedLoadListener implements RewardedLoadCallback {

    public final WaterfallCallback loader;
    public final RewardedAd ad;

    public RewardedLoadListener(RewardedAdLoaderFactory factory, WaterfallCallback loader, RewardedAd ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public void onLoaded() {
        loader.onSuccess(ad);
    }

    @Override
    public void onFailed(@NonNull AdError error, @NonNull String errorMessage) {
        loader.onLoadFailed(error, errorMessage);
    }
}
