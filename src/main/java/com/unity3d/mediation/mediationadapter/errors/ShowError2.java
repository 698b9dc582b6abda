package com.unity3d.mediation.mediationadapter.errors;

/**
 * Reasons an adapter failed to show an ad.
 */
public enum ShowError2 {
    AD_NOT_LOADED,
    UNKNOWN
}
