/*
 * Contract for obtaining the server configuration for one load request from the ad-unit data and
 * optional adapter specs, failing with a LoadException.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

import java.util.ArrayList;

public interface ConfigurationFetcher {
    Sdk.ConfigurationResponse fetchConfiguration(
        @NonNull AdObjectData<?> adObjectData,
        @NonNull String loadRequestId,
        @Nullable ArrayList<AdNetworkSpec> adapters
    ) throws LoadException;
}
