package com.unity3d.mediation.errors;

/**
 * Errors of an ad unit action that was refused.
 */
public enum AdError {
    ACTION_BLOCKED,
    AD_NOT_LOADED
}
