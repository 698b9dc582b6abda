/*
 * Show parameters of a rewarded ad that also receive its show events: display, click, earned
 * reward, close, or a failure with its message.
 */
package com.unity3d.mediation.mediationadapter.ad.rewarded;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.AdapterShowParameters;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;

public interface RewardedAdapterShowListener extends AdapterShowParameters {
    void onShowed();

    void onShown();

    void onClicked();

    void onRewardEarned(@NonNull AdapterReward adReward);

    void onClosed();

    void onShowFailed(@NonNull ShowError2 error, @NonNull String errorMessage);
}
