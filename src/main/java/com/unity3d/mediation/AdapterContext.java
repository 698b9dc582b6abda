package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.AdapterCallback;

import java.util.Map;

public interface AdapterContext {

    /**
     * Report the Ad loading event
     *
     * @param reporter           The reporting interface
     * @param type               The AdType (Interstitial, etc.)
     * @param loadDurationMillis The load duration in milliseconds
     */
    void reportLoad(@NonNull AdapterCallback reporter, @NonNull AdType type, long loadDurationMillis);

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
     * Get the adapter config
     *
     * @return The adapter configuration.
     */
    @NonNull
    InitializationState getAdapterConfig();
}
