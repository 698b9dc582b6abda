/*
 * Load listener of a rewarded ad: told when the ad has loaded, or given the error and message on
 * failure.
 */
package com.unity3d.mediation.mediationadapter.ad.rewarded;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.AdapterLoadListener;
import com.unity3d.mediation.mediationadapter.errors.AdError;

public interface RewardedLoadCallback extends AdapterLoadListener {
    void onLoaded();

    void onFailed(@NonNull AdError error, @NonNull String errorMessage);
}
