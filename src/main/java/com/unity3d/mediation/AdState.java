package com.unity3d.mediation;

/**
 * The states of an ad unit.
 */
public enum AdState {
    UNLOADED,
    LOADING,
    LOADED,
    SHOWING
}
