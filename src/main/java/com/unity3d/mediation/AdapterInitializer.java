/*
 * Starts one network adapter's initialization from its server-side adapter class description. A
 * missing adapter is only tracked as not found. Otherwise the init call is tracked, and header
 * bidder adapters are stored in the registry so their bidding tokens can be fetched later.
 * Initialization then runs with an AdapterInitCallback that receives the outcome.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.MediationAdapter;
import com.unity3d.mediation.mediationadapter.errors.MediationError;
import com.unity3d.mediation.tracking.TrackingEvents;

import java.util.Map;

public class AdapterInitializer {

    public final AdapterConfigStore adapterRegistry;
    public final TrackingEvents trackingEvents;


    public AdapterInitializer(@NonNull TrackingEvents trackingEvents, @NonNull AdapterConfigStore adapterRegistry) {
        this.trackingEvents = trackingEvents;
        this.adapterRegistry = adapterRegistry;
    }

    public void initialize(@NonNull Sdk.InitializationResponse.AdapterClass adapterClass, @Nullable AdapterContext adapter, @NonNull Map<String, String> parameters) {
        AdFormat adapterType = AdHelper.toAdapterType(adapterClass.getAdnetworkName());
        if (adapter == null) {
            trackingEvents.trackFailedToFindAdapter(MediationAdapter.class, "00000000-0000-0000-0000-000000000000", null, adapterType);
            return;
        }

        trackingEvents.trackAdapterInitCalled("00000000-0000-0000-0000-000000000000", adapterType, parameters, adapterClass.getUsageType());

        // Only header bidders are registered, keyed by their network enum name, so token fetching
        // never reaches adapters used for other usage types.
        if (adapterClass.getUsageType() == Enums.UsageType.HEADER_BIDDER) {
            adapterRegistry.storeAdapter(adapter.getAdNetworkName().name(), adapter);
        }
        AdapterInitCallback listener = new AdapterInitCallback(parameters, adapter, trackingEvents);

        // Any Throwable, whether from the cast or from initialize itself, is reported to the same
        // listener as an UNKNOWN init failure instead of escaping.
        try {
            ((AdapterWrapper) adapter).initialize(listener, parameters);
        } catch (Throwable e) {
            listener.onInitFailed(MediationError.UNKNOWN, e.getMessage());
        }
    }
}
