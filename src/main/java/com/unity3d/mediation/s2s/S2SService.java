package com.unity3d.mediation.s2s;

import androidx.annotation.NonNull;

import com.unity3d.mediation.RewardedAdShowOptions;
import com.unity3d.mediation.mediationadapter.AdFormat;

/**
 * Sends the server-to-server redeem callback of a rewarded ad.
 */
public interface S2SService {
    /**
     * Tells the S2S service that the user of a rewarded ad earned the reward.
     *
     * @param redeemData the user id and custom data the app passed in the show options.
     * @param adNetwork  the ad network that showed the ad.
     */
    void sendRedeemCallback(@NonNull RewardedAdShowOptions.S2SRedeemData redeemData,
                            @NonNull String adUnitId,
                            @NonNull String waterfallId,
                            @NonNull String lineItemId,
                            @NonNull AdFormat adNetwork,
                            @NonNull String instanceId);
}
