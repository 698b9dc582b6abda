package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.AdapterCallback;

import java.util.Map;

/**
 * Per-adapter access used to fetch bidding tokens and to initialize the mediation adapter. Its
 * network name identifies the adapter in init tracking.
 */
public interface AdapterContext {

    /**
     * Fetch the adapter's header bidding token
     *
     * @param callback           The callback told the token
     * @param type               The AdType (Interstitial, etc.)
     * @param timeoutMillis      The time the token may take in milliseconds
     */
    void fetchToken(@NonNull AdapterCallback callback, @NonNull AdType type, long timeoutMillis);

    /**
     * Get the init parameters to pass to the mediation adapter.
     *
     * @return The init parameters.
     */
    @NonNull
    Map<String, String> getInitParameters();

    /**
     * Get the AdNetworkName for this mediation adapter.
     *
     * @return The AdNetworkName
     */
    @NonNull
    Enums.AdNetworkName getAdNetworkName();

    /**
     * Get the adapter initialization state
     *
     * @return The adapter initialization state.
     */
    @NonNull
    InitializationState getInitializationState();
}
