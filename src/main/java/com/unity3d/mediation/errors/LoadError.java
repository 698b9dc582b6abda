package com.unity3d.mediation.errors;

/**
 * Reasons an ad unit failed to load.
 */
public enum LoadError {
    UNKNOWN,
    NO_FILL,
    NETWORK_ERROR,
    AD_UNIT_LOADING,
    AD_UNIT_SHOWING,
    TOO_MANY_LOAD_REQUESTS,
    SDK_NOT_INITIALIZED
}
