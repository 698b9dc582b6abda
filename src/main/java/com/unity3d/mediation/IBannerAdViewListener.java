package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;

/**
 * Told, on the main thread, what happens to a banner.
 */
public interface IBannerAdViewListener {
    void onBannerAdViewLoaded(BannerAdView bannerAdView);

    /**
     * A refresh ended: error and message are null when the new banner loaded.
     */
    void onBannerAdViewRefreshed(BannerAdView bannerAdView, LoadError error, String msg);

    void onBannerAdViewFailedLoad(BannerAdView bannerAdView, LoadError error, String msg);

    void onBannerAdViewClicked(BannerAdView bannerAdView);
}
