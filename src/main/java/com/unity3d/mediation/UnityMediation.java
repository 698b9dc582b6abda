package com.unity3d.mediation;

import androidx.annotation.NonNull;

/**
 * Entry point of the SDK: initialize it once with the game id before creating ad units.
 */
public final class UnityMediation {

    private UnityMediation() {
    }

    public static synchronized void initialize(@NonNull InitializationConfiguration configuration) {
        // The first call's context is kept. Later calls reuse the same services and only run
        // initialize again.
        if (UnityMediationServices.instance == null) {
            UnityMediationServices.instance = new UnityMediationServices(configuration.context);
        }
        UnityMediationServices.instance.getInitializer().initialize(configuration);
    }
}
