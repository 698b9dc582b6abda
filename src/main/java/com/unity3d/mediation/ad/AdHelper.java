package com.unity3d.mediation.ad;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterSummary;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

/**
 * Time and name conversions shared by the ad units and trackers.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Wall-clock time for event timestamps. It can jump when the device clock is changed, so do
     * not use it for durations.
     */
    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Monotonic and counts deep sleep, so durations measured with it are not affected by clock
     * changes.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * startMillis must come from elapsedRealtime. For example, a start of 5000 read at 7500 gives
     * 2500.
     */
    public static long elapsedSince(long startMillis) {
        return SystemClock.elapsedRealtime() - startMillis;
    }

    /**
     * @return the adapter-side ad network of the same name, or UNKNOWN.
     */
    @NonNull
    public static AdFormat toAdapterType(@Nullable Enums.AdNetworkName adNetwork) {
        // Matched by enum constant name. A null network, or one with no AdFormat of the same name,
        // gives UNKNOWN.
        for (AdFormat format : AdFormat.values()) {
            if (adNetwork != null && format.name().equals(adNetwork.name())) {
                return format;
            }
        }
        return AdFormat.UNKNOWN;
    }

    /**
     * @return the version of the ad network's adapter, or "" when it has none.
     */
    @NonNull
    public static String getAdapterVersion(@Nullable Enums.AdNetworkName adNetwork) {
        // UNKNOWN is looked up like any other network; an absent summary yields "".
        AdapterSummary summary = MediationAdaptersManager.INSTANCE.getInfoForAdNetwork(toAdapterType(adNetwork));
        return summary == null ? "" : summary.getAdapterVersion();
    }

    /**
     * @return the version of the ad network's SDK, or "" when it has no adapter.
     */
    @NonNull
    public static String getAdNetworkSdkVersion(@Nullable Enums.AdNetworkName adNetwork) {
        AdapterSummary summary = MediationAdaptersManager.INSTANCE.getInfoForAdNetwork(toAdapterType(adNetwork));
        return summary == null ? "" : summary.getAdNetworkSDKVersion();
    }

    @NonNull
    public static Enums.AdUnitFormat getInstantiationAdUnitFormat(@NonNull ProtoAdFormat format) {
        switch (format) {
            case AD_UNIT_FORMAT_REWARDED:
                return Enums.AdUnitFormat.AD_UNIT_FORMAT_REWARDED;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                return Enums.AdUnitFormat.AD_UNIT_FORMAT_INTERSTITIAL;
            case AD_UNIT_FORMAT_BANNER:
                return Enums.AdUnitFormat.AD_UNIT_FORMAT_BANNER;
            // Any format not listed maps to UNKNOWN rather than failing.
            default:
                return Enums.AdUnitFormat.AD_UNIT_FORMAT_UNKNOWN;
        }
    }
}
