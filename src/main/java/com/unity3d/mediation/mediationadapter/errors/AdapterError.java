package com.unity3d.mediation.mediationadapter.errors;

/**
 * Reasons an adapter failed to return a header bidding token.
 */
public enum AdapterError {
    AD_NETWORK_TIMED_OUT,
    NO_TOKEN,
    UNKNOWN
}
