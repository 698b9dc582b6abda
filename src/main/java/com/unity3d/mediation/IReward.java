package com.unity3d.mediation;

/**
 * A reward the user earned by watching a rewarded ad.
 */
public interface IReward {
    String getType();

    String getAmount();
}
