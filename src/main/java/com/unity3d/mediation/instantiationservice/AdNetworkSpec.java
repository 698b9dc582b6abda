package com.unity3d.mediation.instantiationservice;

import androidx.annotation.NonNull;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;

import java.util.Map;

/**
 * A header-bidding adapter as described in a configuration request.
 */
public class AdNetworkSpec {
    @NonNull
    public final Enums.AdNetworkName adNetwork;

    /**
     * The header-bidding token.
     */
    @NonNull
    public final String description;

    /**
     * The adapter's initialization parameters.
     */
    @NonNull
    public final Map<String, String> parameters;

    /**
     * The adapter version.
     */
    @NonNull
    public final String adUnitName;

    /**
     * The ad network SDK version.
     */
    @NonNull
    public final String adUnitId;

    public AdNetworkSpec(@NonNull Enums.AdNetworkName adNetwork, @NonNull String description,
                         @NonNull Map<String, String> parameters, @NonNull String adUnitName,
                         @NonNull String adUnitId) {
        this.adNetwork = adNetwork;
        this.description = description;
        this.parameters = parameters;
        this.adUnitName = adUnitName;
        this.adUnitId = adUnitId;
    }
}
