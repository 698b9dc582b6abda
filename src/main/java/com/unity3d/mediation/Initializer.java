/*
 * Declares how SDK initialization is started, observed through its state, and reported to
 * listeners.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;

public interface Initializer {

    void addListener(@NonNull IInitializationListener listener);

    void initialize(@NonNull InitializationConfiguration configuration);

    @NonNull
    InitializationState getState();
}
