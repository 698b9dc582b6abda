/*
 * Immutable holder of the context, game id and optional initialization listener passed to
 * initialization. It performs no checks, so the non-null annotations are the only guard.
 */
package com.unity3d.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the app hands to {@link UnityMediation#initialize}.
 */
public final class InitializationConfiguration {
    @NonNull
    public final Context context;
    @NonNull
    public final String gameId;
    /**
     * May be null; the constructor stores it as given.
     */
    @Nullable
    public final IInitializationListener initializationListener;

    public InitializationConfiguration(@NonNull Context context, @NonNull String gameId,
                                       @Nullable IInitializationListener initializationListener) {
        this.context = context;
        this.gameId = gameId;
        this.initializationListener = initializationListener;
    }
}
