package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;

/**
 * Indicates functionality required to generate tracking identifiers.
 */
public interface TrackingIdentifiers {
    /**
     * Implementations must return non-null values for all four identifiers.
     */
    @NonNull
    String getMedConfigId();

    @NonNull
    String getInstanceId();

    @NonNull
    String getAbVariantId();

    @NonNull
    String getWaterfallId();
}
