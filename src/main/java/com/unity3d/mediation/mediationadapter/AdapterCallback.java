/*
 * Reports the outcome of adapter initialization: success carries an optional base token, and
 * failure carries an AdapterError with a description.
 */
package com.unity3d.mediation.mediationadapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.mediationadapter.errors.AdapterError;

public interface AdapterCallback {
    void onInitialized(@Nullable String baseToken);
    void onInitFailed(@NonNull AdapterError error, @NonNull String description);
}
