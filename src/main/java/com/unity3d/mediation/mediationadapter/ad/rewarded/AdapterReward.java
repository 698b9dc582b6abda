/*
 * Immutable reward an adapter reports, carrying the reward type and amount as strings; the getters
 * return the public final fields unchanged.
 */
package com.unity3d.mediation.mediationadapter.ad.rewarded;

import androidx.annotation.NonNull;

/**
 * A reward earned by watching a rewarded ad.
 */
public class AdapterReward {
    @NonNull
    public final String type;
    @NonNull
    public final String amount;

    public AdapterReward(@NonNull String type, @NonNull String amount) {
        this.type = type;
        this.amount = amount;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getAmount() {
        return amount;
    }
}
