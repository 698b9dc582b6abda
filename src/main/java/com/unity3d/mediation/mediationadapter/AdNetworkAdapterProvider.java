package com.unity3d.mediation.mediationadapter;

import com.unity3d.mediation.mediationadapter.ad.banner.BannerAdapter;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapter;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapter;

/**
 * Entry point of an ad network's adapters, found through
 * {@code META-INF/services/com.unity3d.mediation.mediationadapter.AdNetworkAdapterProvider}.
 * A getter returns null for a format the ad network does not serve.
 */
public interface AdNetworkAdapterProvider {
    AdFormat getAdNetwork();

    String getAdapterVersion();

    String getAdNetworkSdkVersion();

    MediationAdapter getInitializationAdapter();

    RewardedAdapter getRewardedAdapter();

    InterstitialAdapter getInterstitialAdapter();

    BannerAdapter getBannerAdapter();
}
