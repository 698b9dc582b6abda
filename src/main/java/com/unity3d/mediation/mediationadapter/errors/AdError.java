package com.unity3d.mediation.mediationadapter.errors;

/**
 * Reasons an adapter failed to load an ad.
 */
public enum AdError {
    WATERFALL_LOAD_TIMEOUT,
    ADAPTER_NOT_FOUND,
    NO_FILL,
    UNKNOWN
}
