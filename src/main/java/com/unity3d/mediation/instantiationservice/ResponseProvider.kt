package com.unity3d.mediation.instantiationservice

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.ConfigurationResponse
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.InitializationResponse
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType
import java.io.IOException

/**
 * Requests the SDK and ad unit configurations from the instantiation service.
 */
interface ResponseProvider {
    /**
     * Requests the waterfall of an ad unit.
     *
     * @param adapterSpecs the header-bidding adapters and their tokens.
     * @param limitAdTracking when true the advertising id is left out.
     */
    @Throws(IOException::class)
    fun fetchConfiguration(
        adUnitId: String,
        bundleId: String?,
        adapterSpecs: ArrayList<AdNetworkSpec>?,
        consents: Map<PrivacyConsentType, ConsentStatus>,
        limitAdTracking: Boolean
    ): ConfigurationResponse?

    /**
     * Requests the SDK configuration at initialization.
     */
    @Throws(IOException::class)
    fun fetchInitialization(consents: Map<PrivacyConsentType, ConsentStatus>): InitializationResponse?
}
