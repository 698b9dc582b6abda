/*
 * Adapter initialization lifecycle, as tracked in AdapterWrapper's atomic state.
 */
package com.unity3d.mediation;

public enum InitializationState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED,
    FAILED;
}
