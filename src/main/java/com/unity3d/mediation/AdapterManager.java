package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * Provides the activity the app currently shows.
 */
public interface AdapterManager {
    @Nullable
    Activity getCurrentActivity();
}
