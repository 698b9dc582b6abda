/*
 * A rewarded ad loaded with a RewardedLoadCallback and shown with show callbacks.
 */
package com.unity3d.mediation.mediationadapter.ad.rewarded;

import com.unity3d.mediation.mediationadapter.ad.AdapterAd;

public interface RewardedAd extends AdapterAd<RewardedLoadCallback, RewardedAdapterShowListener> {
}
