/*
 * Contract for an ad network adapter: it is initialized with a context, an init listener and
 * AdapterSettings, and it loads an ad of the requested AdType, reporting through an
 * AdapterCallback.
 */
package com.unity3d.mediation.mediationadapter;

import android.content.Context;

import androidx.annotation.NonNull;

public interface MediationAdapter {
    void initialize(@NonNull Context context, @NonNull AdapterInitListener listener,
                    @NonNull AdapterSettings adapterSettings);
    void load(@NonNull Context context, @NonNull AdType request,
              @NonNull AdapterCallback callback);
}
