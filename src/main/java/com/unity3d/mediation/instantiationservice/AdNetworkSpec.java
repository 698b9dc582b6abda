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
    public final String token;

    /**
     * The adapter's initialization parameters.
     */
    @NonNull
    public final Map<String, String> parameters;

    /**
     * The adapter version.
     */
    @NonNull
    public final String adapterVersion;

    /**
     * The ad network SDK version.
     */
    @NonNull
    public final String adNetworkSdkVersion;

    public AdNetworkSpec(@NonNull Enums.AdNetworkName adNetwork, @NonNull String token,
                         @NonNull Map<String, String> parameters, @NonNull String adapterVersion,
                         @NonNull String adNetworkSdkVersion) {
        this.adNetwork = adNetwork;
        this.token = token;
        // The map is stored as passed. Changes the caller makes to it later show through in this
        // spec.
        this.parameters = parameters;
        this.adapterVersion = adapterVersion;
        this.adNetworkSdkVersion = adNetworkSdkVersion;
    }
}
