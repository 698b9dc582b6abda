package com.unity3d.mediation.mediationadapter.ad;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * An ad created by an adapter: loaded once, then shown.
 *
 * @param <L> the load listener type.
 * @param <S> the show parameters type.
 */
public interface AdapterAd<L extends AdapterLoadListener, S extends AdapterShowParameters> {
    void load(@NonNull L listener);

    void show(@NonNull Activity activity, @NonNull S showParameters);

    @NonNull
    String getAdSourceInstance();
}
