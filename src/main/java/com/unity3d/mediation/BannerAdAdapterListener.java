/*
 * Forwards one banner adapter's events. Load and click go to the banner view's request context,
 * while shown and failed complete the waterfall as a success or a failure.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.banner.BannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerEventListener;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;

public class BannerAdAdapterListener implements BannerEventListener {

    public final BannerWaterfallService bannerView;
    public final WaterfallCallback waterfallListener;
    public final BannerAd bannerListener;

    public BannerAdAdapterListener(
        BannerWaterfallService bannerView,
        WaterfallCallback waterfallListener,
        BannerAd bannerListener
    ) {
        this.bannerView = bannerView;
        this.waterfallListener = waterfallListener;
        this.bannerListener = bannerListener;
    }

    /**
     * The cast requires bannerView.adRequestContext to be a BannerAdView.AdRequestContext;
     * otherwise it throws ClassCastException.
     */
    @Override
    public void onBannerLoaded() {
        ((BannerAdView.AdRequestContext) bannerView.adRequestContext).onBannerLoaded();
    }

    @Override
    public void onBannerShown() {
        // The waterfall counts this line item as a success only once the banner is shown, not when
        // it loads.
        waterfallListener.onSuccess(bannerListener);
    }

    @Override
    public void onBannerClicked() {
        ((BannerAdView.AdRequestContext) bannerView.adRequestContext).onBannerClicked();
    }

    @Override
    public void onBannerFailed(AdError error, String reason) {
        waterfallListener.onLoadFailed(error, reason);
    }
}
