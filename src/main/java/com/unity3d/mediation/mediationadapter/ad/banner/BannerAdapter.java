/*
 * Creates a banner ad for an Activity at the requested size, configured by the given adapter
 * settings.
 */
package com.unity3d.mediation.mediationadapter.ad.banner;

import android.app.Activity;
import android.util.Size;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdapterSettings;

public interface BannerAdapter {
    @NonNull
    BannerAd createAd(@NonNull Activity activity, @NonNull Size size, @NonNull AdapterSettings adapterSettings);
}
