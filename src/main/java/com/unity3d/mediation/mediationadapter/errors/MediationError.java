package com.unity3d.mediation.mediationadapter.errors;

/**
 * Reasons an adapter failed to initialize.
 */
public enum MediationError {
    UNKNOWN
}
