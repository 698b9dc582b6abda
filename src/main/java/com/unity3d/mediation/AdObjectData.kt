package com.unity3d.mediation

import com.unity3d.mediation.ad.AdHelper
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType
import com.unity3d.mediation.tracking.TrackingEvents
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory

/**
 *  Internal data class representing data which ad objects will keep track of.
 *  @param trackingAdUnitFormat The ad format for tracking purposes.
 *  @param adUnitId The ad unit ID this ad is associated with.
 *  @param bundleId The app's bundle ID.
 *  @param scrubPii The flag used to indicate whether or not PII should be scrubbed.
 *  @param adapterFactory The factory which will be responsible for providing adapters for use with this ad.
 */
data class AdObjectData<T> constructor(
    @JvmField val trackingAdUnitFormat: ProtoAdFormat,
    @JvmField val adUnitId: String,
    @JvmField val bundleId: String,
    @JvmField val privacyInformation: Map<PrivacyConsentType, ConsentStatus>,
    @JvmField val scrubPii: Boolean,
    @JvmField val eventExtras: TrackingEvents.EventData?,
    @JvmField val adapterFactory: WaterfallAdapterFactory<T>
) {
    /**
     * Derived once from trackingAdUnitFormat. Because it is declared in the body, it is left out
     * of equals, hashCode, toString and componentN. copy() works it out again from the copied
     * format.
     */
    @JvmField val adUnitFormat: Enums.AdUnitFormat = AdHelper.getInstantiationAdUnitFormat(trackingAdUnitFormat)
}
