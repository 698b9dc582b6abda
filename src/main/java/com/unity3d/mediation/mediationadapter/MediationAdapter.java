package com.unity3d.mediation.mediationadapter;

import android.content.Context;

import androidx.annotation.NonNull;

public interface MediationAdapter {
    void initialize(@NonNull Context context, @NonNull InitializationRequest request,
                    @NonNull AdapterSettings adapterSettings);
    void load(@NonNull Context context, @NonNull LoadRequest request,
              @NonNull AdapterCallback callback);
}
