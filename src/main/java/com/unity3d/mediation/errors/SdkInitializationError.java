package com.unity3d.mediation.errors;

/**
 * Reasons the SDK failed to initialize.
 */
public enum SdkInitializationError {
    NETWORK_ERROR,
    UNKNOWN
}
