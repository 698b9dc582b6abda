package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.mediationadapter.AdFormat;

/**
 * Names used in tracking events and impression data.
 */
public final class TrackingUtil {

    private TrackingUtil() {
    }

    /**
     * @return the ad network's name, e.g. "UNITY", or "UNKNOWN" when there is none.
     */
    @NonNull
    public static String getAdPlatform(@Nullable AdFormat adNetwork) {
        return adNetwork == null ? AdFormat.UNKNOWN.name() : adNetwork.name();
    }
}
