/*
 * Contract for fetching an advertising ID and reading back the last fetched value, or null.
 */
package com.unity3d.mediation.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

public interface AdvertisingIdProvider {
    void fetch(Context context);

    @Nullable
    String getAdvertisingId();
}
