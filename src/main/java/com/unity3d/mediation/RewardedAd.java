/*
 * Rewarded ad unit built on AbstractAdUnit: it supplies the rewarded loader factory and turns a
 * show call into callbacks that report shows, clicks, closes, failures and rewards to the app's
 * listener. Those callbacks also get the show options and the S2S service from
 * UnityMediationServices, so the S2SRedeemData in the options can reach the server-to-server
 * redeem.
 */
package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapterShowListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedLoadCallback;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;

/**
 * A rewarded ad unit: load it, then show it; the user earns a reward for watching.
 */
public class RewardedAd extends AbstractAdUnit<RewardedLoadCallback, RewardedAdapterShowListener,
        com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd> {

    public RewardedAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId, ProtoAdFormat.AD_UNIT_FORMAT_REWARDED);
    }

    @Override
    public WaterfallAdapterFactory<com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd> createWaterfall() {
        return new RewardedAdLoaderFactory(activity);
    }

    public void show(@Nullable IRewardedAdShowListener listener) {
        // Same as a show with null options, so no server-to-server redeem data is passed.
        show(listener, null);
    }

    public void show(@Nullable IRewardedAdShowListener listener, @Nullable RewardedAdShowOptions options) {
        RewardedShowCallbacks callbacks = null;
        // Built only for a listener on a LOADED unit, capturing the load's line item, network,
        // request id and usage type; options may still be null here.
        if (listener != null && adState.getState() == AdState.LOADED) {
            callbacks = new RewardedShowCallbacks(this, options, listener, sessionTracker, eventTracker,
                    UnityMediationServices.instance.getS2s(), lineItemId.get(), adapterNetworkRef.get(),
                    adUnitId, impressionData, trackingRef.get(), impressionReportingEnabled,
                    loadRequestId.get(), usageTypeRef.get(), activity, 1);
        }
        // A null listener passes null for both the failure callback and the show callbacks.
        showAd(listener == null ? null : (error, message) -> listener.onRewardedFailedShow(this, error, message),
                callbacks);
    }
}
