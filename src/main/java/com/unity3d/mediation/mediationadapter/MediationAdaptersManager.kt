/*
 * Looks up ad network adapters by network in a map built on first use from the service loader
 * entries. Each typed getter goes through one helper, which throws IllegalArgumentException when
 * no provider is registered for the network or the provider returns null for that format.
 * getInfoForAdNetwork instead returns null for an unregistered network.
 */
package com.unity3d.mediation.mediationadapter

import com.unity3d.mediation.mediationadapter.ad.banner.BannerAdapter
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapter
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapter
import java.util.ServiceLoader

/**
 * Finds the adapters of the ad networks that the app ships, through their
 * [AdNetworkAdapterProvider] entries in `META-INF/services`.
 */
object MediationAdaptersManager {
    /**
     * Loaded lazily with this interface's class loader; if two providers report the same network,
     * associateBy keeps the last one.
     */
    private val providers: Map<AdFormat, AdNetworkAdapterProvider> by lazy {
        val loader = AdNetworkAdapterProvider::class.java.classLoader
        ServiceLoader.load(AdNetworkAdapterProvider::class.java, loader).associateBy { it.adNetwork }
    }

    private fun <T> adapterOf(adNetwork: AdFormat, kind: String, get: (AdNetworkAdapterProvider) -> T?): T {
        return providers[adNetwork]?.let(get)
            ?: throw IllegalArgumentException("No $kind adapter was found for ad network $adNetwork.")
    }

    fun getInitializationAdapterForAdNetwork(adNetwork: AdFormat): MediationAdapter =
        adapterOf(adNetwork, "initialization") { it.initializationAdapter }

    fun getRewardedAdAdapterForAdNetwork(adNetwork: AdFormat): RewardedAdapter =
        adapterOf(adNetwork, "rewarded") { it.rewardedAdapter }

    fun getInterstitialAdAdapterForAdNetwork(adNetwork: AdFormat): InterstitialAdapter =
        adapterOf(adNetwork, "interstitial") { it.interstitialAdapter }

    fun getBannerAdapterForAdNetwork(adNetwork: AdFormat): BannerAdapter =
        adapterOf(adNetwork, "banner") { it.bannerAdapter }

    fun getInfoForAdNetwork(adNetwork: AdFormat): AdapterSummary? =
        providers[adNetwork]?.let { AdapterSummary(it.adNetwork, it.adapterVersion, it.adNetworkSdkVersion) }
}
