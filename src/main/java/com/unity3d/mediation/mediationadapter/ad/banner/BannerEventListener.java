package com.unity3d.mediation.mediationadapter.ad.banner;

import com.unity3d.mediation.mediationadapter.ad.AdapterLoadListener;
import com.unity3d.mediation.mediationadapter.errors.AdError;

/**
 * Banner events of an adapter; the banner counts as loaded once its view is ready
 * ({@link #onBannerShown()}).
 */
public interface BannerEventListener extends AdapterLoadListener {
    void onBannerLoaded();

    void onBannerShown();

    void onBannerClicked();

    void onBannerFailed(AdError error, String reason);
}
