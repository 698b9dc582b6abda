package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Options of a rewarded ad's show.
 */
public class RewardedAdShowOptions {
    @Nullable
    private S2SRedeemData s2sRedeemData;

    @Nullable
    public S2SRedeemData getS2SRedeemData() {
        return s2sRedeemData;
    }

    /**
     * @param s2sRedeemData when set, the reward is also redeemed server to server.
     */
    public void setS2SRedeemData(@Nullable S2SRedeemData s2sRedeemData) {
        this.s2sRedeemData = s2sRedeemData;
    }

    /**
     * The user and data the app's server receives when the reward is redeemed.
     */
    public static class S2SRedeemData {
        @NonNull
        private final String userId;
        @NonNull
        private final String customData;

        public S2SRedeemData(@NonNull String userId, @NonNull String customData) {
            this.userId = userId;
            this.customData = customData;
        }

        @NonNull
        public String getUserId() {
            return userId;
        }

        @NonNull
        public String getCustomData() {
            return customData;
        }
    }
}
