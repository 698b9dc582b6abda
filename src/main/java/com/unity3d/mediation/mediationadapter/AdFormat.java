package com.unity3d.mediation.mediationadapter;

/**
 * The ad networks an adapter can serve.
 */
public enum AdFormat {
    ADCOLONY,
    ADMOB,
    APPLOVIN,
    FACEBOOK,
    IRONSOURCE,
    MOPUB,
    UNITY,
    VUNGLE,
    MINTEGRAL,
    SNAPCHAT,
    UNKNOWN
}
