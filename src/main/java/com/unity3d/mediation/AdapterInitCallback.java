/*
 * Measures and reports one adapter's initialization. The start time is taken when the callback is
 * constructed. onInitSucceeded or onInitFailed then logs the network, adapter and SDK versions and
 * sends the elapsed time, the init parameters and any error to the tracker.
 */
package com.unity3d.mediation;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdapterInitListener;
import com.unity3d.mediation.mediationadapter.errors.MediationError;
import com.unity3d.mediation.tracking.TrackingEvents;

import java.util.Map;

/**
 * Callback that logs and tracks whether a mediation adapter initialized successfully,
 * together with its init parameters and the time it took.
 */
public class AdapterInitCallback implements AdapterInitListener {
    public final Enums.AdNetworkName adNetwork;
    public final String adapterVersion;
    public final String sdkVersion;
    /**
     * Captured at construction, so the callback should be created right when initialization
     * starts; otherwise the measured time includes any delay before it.
     */
    public final long initTimeMillis = AdHelper.elapsedRealtime();
    public final Map<String, String> initParameters;
    public final TrackingEvents tracker;

    public AdapterInitCallback(
        @NonNull Map<String, String> initParameters,
        @NonNull AdapterContext adapterContext,
        @NonNull TrackingEvents tracker
    ) {
        this.adNetwork = adapterContext.getAdNetworkName();
        // Both versions are looked up once here and reused in both log messages.
        this.adapterVersion = AdHelper.getAdapterVersion(adapterContext.getAdNetworkName());
        this.sdkVersion = AdHelper.getAdNetworkSdkVersion(adapterContext.getAdNetworkName());
        this.initParameters = initParameters;
        this.tracker = tracker;
    }

    @Override
    public void onInitFailed(MediationError error, String reason) {
        // Elapsed time since construction, e.g. built at 1,000 ms and failed at 1,350 ms gives 350
        // ms.
        final long timeToInitMillis = SystemClock.elapsedRealtime() - initTimeMillis;
        final String errorMessage = adNetwork + " adapter failed to initialize. Adapter Version: " + adapterVersion + ". SDK Version: " + sdkVersion + ".";
        MediationLogger.warn(errorMessage);
        // The failure reason and error go only to the tracker; the logged warning carries just the
        // network and versions.
        tracker.trackAdapterInitFailed("00000000-0000-0000-0000-000000000000", AdHelper.toAdapterType(adNetwork), initParameters, timeToInitMillis, reason, error);

    }

    @Override
    public void onInitSucceeded() {
        final long timeToInitMillis = SystemClock.elapsedRealtime() - initTimeMillis;
        MediationLogger.info(adNetwork + " adapter initialized. Adapter Version: " + adapterVersion + ". SDK Version: " + sdkVersion + ".");
        tracker.trackAdapterInitSuccess("00000000-0000-0000-0000-000000000000", AdHelper.toAdapterType(adNetwork), initParameters, timeToInitMillis);
    }
}
