package com.unity3d.mediation.mediationadapter;

/**
 * The ad format a header bidding token is asked for.
 */
public enum AdType {
    UNKNOWN,
    REWARDED,
    INTERSTITIAL,
    BANNER
}
