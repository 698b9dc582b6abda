/*
 * Creates the Waterfall adapter for an ad format, and names the adapter class that is reported
 * when no adapter can be found.
 */
package com.unity3d.mediation.waterfallservice;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdFormat;

public interface WaterfallAdapterFactory<T> {
    @NonNull
    Waterfall<T> createAdapter(@NonNull AdFormat adapterType) throws IllegalArgumentException;

    @NonNull
    Class<?> getAdapterClass();
}
