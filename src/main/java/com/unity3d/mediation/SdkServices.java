/*
 * Single access point for the mediation SDK's shared services: executors, trackers, error
 * reporting, identifiers, device and game info, the adapter registry and manager, the request
 * gate, the ad loader and the configuration fetcher. It also has configure and initialize calls
 * that set it up.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.deviceinfo.DeviceInfo2;
import com.unity3d.mediation.gameinfo.GameInfo;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.reporting.ErrorReporter;
import com.unity3d.mediation.s2s.S2SService;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.utilities.AdvertisingIdProvider;

import java.util.concurrent.ExecutorService;

public interface SdkServices {


    /**
     * Runner for work that must happen on the main thread, such as touching views.
     */
    @NonNull
    MainThreadRunner getMainThreadExecutor();

    /**
     * Applies service host names together with an optional SDK configuration; config may be null.
     */
    void configure(@NonNull Sdk.HostNames hosts, @Nullable Sdk.InitializationResponse.SdkConfiguration config);

    void initialize(@NonNull InitializationConfiguration config);

    @NonNull
    ExecutorService getExecutor();

    @NonNull
    AdEventTracker getTracker();

    @NonNull
    Initializer getInitializer();

    @NonNull
    ErrorReporter getReporter();

    @NonNull
    AdvertisingIdProvider getAdvertisingIdProvider();

    @NonNull
    DeviceInfo2 getDeviceInfo();

    @NonNull
    GameInfo getGameInfo();

    @NonNull
    S2SService getS2s();

    /**
     * Store where header bidder adapters are registered and their tokens are fetched.
     */
    @NonNull
    AdapterConfigStore getAdapterRegistry();

    @NonNull
    AdapterManager getAdapterManager();

    @NonNull
    AdRequestGate getAdRequestGate();

    @NonNull
    AdLoader getAdLoader();

    @NonNull
    TrackingEvents getTracking();

    @NonNull
    ConfigurationFetcher getAdUnitFetcher();
}
