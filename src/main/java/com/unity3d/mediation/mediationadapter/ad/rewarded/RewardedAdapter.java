/*
 * Creates a rewarded ad bound to an Activity and configured by the given adapter settings.
 */
package com.unity3d.mediation.mediationadapter.ad.rewarded;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdapterSettings;

public interface RewardedAdapter {
    @NonNull
    RewardedAd createAd(@NonNull Activity activity, @NonNull AdapterSettings adapterSettings);
}
