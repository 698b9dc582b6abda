/*
 * Supplies tracking identifiers by reading them from an sdk ConfigurationResponse. The mediation
 * config id comes from the source versions, the instance id from the top level, and the A/B
 * variant and waterfall ids from the ad unit's waterfall. Each getter walks the response on every
 * call, and nothing is cached.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;

/**
 * Implements functionality required to retrieve identifiers from sdk configuration responses.
 */
public class ConfigurationIdentifiers implements TrackingIdentifiers {

    @NonNull
    public final Sdk.ConfigurationResponse configurationResponse;

    /**
     * Keeps a reference to the response, so the identifiers always reflect that one message.
     */
    public ConfigurationIdentifiers(Sdk.ConfigurationResponse configurationResponse) {
        this.configurationResponse = configurationResponse;
    }

    @Override
    @NonNull
    public String getMedConfigId() {
        // A protobuf getter on an unset nested message returns its default instance, so a missing
        // section gives an empty string rather than null.
        return configurationResponse
                .getSourceVersions()
                .getMedConfigId();
    }

    @Override
    @NonNull
    public String getInstanceId() {
        return configurationResponse.getInstanceId();
    }

    @Override
    @NonNull
    public String getAbVariantId() {
        // Both waterfall ids come from the same nested waterfall message, so the variant and
        // waterfall reported always belong to the same waterfall.
        return configurationResponse
                .getAdUnit()
                .getWaterfall()
                .getAbVariantId();
    }

    @Override
    @NonNull
    public String getWaterfallId() {
        return configurationResponse
                .getAdUnit()
                .getWaterfall()
                .getWaterfallId();
    }
}
