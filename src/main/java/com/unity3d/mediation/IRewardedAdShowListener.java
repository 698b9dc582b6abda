package com.unity3d.mediation;

import com.unity3d.mediation.errors.ShowError;

/**
 * Told, on the main thread, what happens while a rewarded ad shows.
 */
public interface IRewardedAdShowListener {
    void onRewardedShowed(RewardedAd rewardedAd);

    void onRewardedClicked(RewardedAd rewardedAd);

    void onRewardedClosed(RewardedAd rewardedAd);

    void onRewardedFailedShow(RewardedAd rewardedAd, ShowError error, String msg);

    void onUserRewarded(RewardedAd rewardedAd, IReward reward);
}
