/*
 * Builds and holds the mediation SDK's shared service objects in one container that callers reach
 * through the SdkServices getters or the static instance field. Construction wires the components
 * in declaration order. The session cache and endpoint table come first, then game info, HTTP
 * tracking, retries, device info and crash reporting. The executor, trackers, ad instantiation
 * client, initializer, config fetcher and loader follow, each built from earlier fields.
 * initialize stores the game id. configure later fills the shared endpoint table from server host
 * names and applies retry, load-limit and ANR settings from the optional SDK configuration.
 */
package com.unity3d.mediation

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.unity3d.mediation.anrmonitor.AnrEventSource
import com.unity3d.mediation.anrmonitor.AnrMonitor
import com.unity3d.mediation.anrmonitor.AnrMonitorSettings
import com.unity3d.mediation.anrmonitor.AnrTraceCollector
import com.unity3d.mediation.deviceinfo.DeviceInfo
import com.unity3d.mediation.deviceinfo.DeviceInfoCollector
import com.unity3d.mediation.executorservice.WorkerExecutorService
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.gameinfo.GameInfoStore
import com.unity3d.mediation.instantiationservice.InstantiationServiceClient
import com.unity3d.mediation.instantiationservice.ResponseProvider
import com.unity3d.mediation.instantiationservice.SdkContext
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.reporting.AnrReporter
import com.unity3d.mediation.reporting.CrashReporter
import com.unity3d.mediation.reporting.ErrorReporter
import com.unity3d.mediation.retrymanager.RetryManager
import com.unity3d.mediation.s2s.S2SService
import com.unity3d.mediation.s2s.S2sImpl
import com.unity3d.mediation.tracking.AdEventTracker
import com.unity3d.mediation.tracking.AdEventTrackerImpl
import com.unity3d.mediation.tracking.DiagnosticEventTracker
import com.unity3d.mediation.tracking.HttpCallbacks
import com.unity3d.mediation.tracking.HttpTracker
import com.unity3d.mediation.tracking.TrackingEvents
import com.unity3d.mediation.utilities.AdvertisingIdFetcher
import com.unity3d.mediation.utilities.AdvertisingIdProvider
import com.unity3d.mediation.waterfallservice.WaterfallService
import com.unity3d.services.identifiers.InstallationId
import java.util.concurrent.ExecutorService

/**
 * Any Context is accepted, but only its applicationContext is cast to Application; the raw context
 * goes to the ID loader, game info store, device collector, context provider and initializer.
 */
internal class UnityMediationServices(context: Context) : SdkServices {
    /**
     * The field is mutable and typed as the interface, so any SdkServices can be stored; this
     * class never writes to it.
     */
    companion object {

        /**
         * Current instance of unity mediation services
         */
        @JvmField
        var instance: SdkServices? = null
    }

    // Components are created in dependency order; later ones are built from the fields above them.

    // General Components
    init {
        // Init blocks and property initializers run in text order, so the installation ID is
        // loaded before any component below is built.
        InstallationId.load(context)
    }

    /**
     * One SessionInfo is shared by the game info store and the SDK context.
     */
    val cache = SessionInfo()
    /**
     * Starts with no endpoint URLs; configure fills them, and every component below receives this
     * same object.
     */
    val hostnames = ServiceEndpoints()

    val gameInfoStore = GameInfoStore(context, cache)
    val sdkContext = SdkContext(cache)
    /**
     * The cast throws ClassCastException if applicationContext is not an Application.
     */
    val applicationState: AdapterManager = ApplicationStateMonitor(context.applicationContext as Application)

    // Configurable Reporting Stuff
    val httpCallbacks: HttpCallbacks = HttpTracker()
    /**
     * Shared by the ad tracker and S2S; configure later changes its maximum retry count in place.
     */
    val retryManager = RetryManager()
    val deviceInfoCollector: DeviceInfo = DeviceInfoCollector(context)
    /**
     * Declared before the executor because the executor is built with it.
     */
    val reporting = CrashReporter(hostnames, gameInfoStore, httpCallbacks, sdkContext, deviceInfoCollector)
    val executorService: ExecutorService = WorkerExecutorService(8, reporting)
    /**
     * Built from the same inputs as the crash reporter and then passed to the ad tracker,
     * instantiation client, registry, initializer and loader.
     */
    val trackingEvents: TrackingEvents = DiagnosticEventTracker(hostnames, gameInfoStore, httpCallbacks, sdkContext, deviceInfoCollector)
    val adEventTracker: AdEventTracker = AdEventTrackerImpl(
        hostnames,
        sdkContext,
        httpCallbacks,
        trackingEvents,
        deviceInfoCollector,
        gameInfoStore,
        retryManager
    )

    // Used by Ad stuff
    private val s2s: S2SService = S2sImpl(gameInfoStore, hostnames, sdkContext, httpCallbacks, retryManager)
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdFetcher()

    // AdInstantiationService

    val adService: ResponseProvider = InstantiationServiceClient(
        gameInfoStore,
        hostnames,
        httpCallbacks,
        sdkContext,
        trackingEvents,
        advertisingIdProvider,
        deviceInfoCollector,
        AttemptCounter()
    )

    private val adapterRegistry: AdapterConfigStore = BidTokenRegistry(trackingEvents)

    val androidContextProvider = AndroidContextProvider(context)

    /**
     * configure uses this runner to move ANR observer registration onto the main thread.
     */
    val mainThreadRunner: MainThreadRunner = MainThreadExecutor()

    // Main Components
    private val initializer: Initializer =
        SdkInitializer(
            this, adService, adapterRegistry, adEventTracker,
            trackingEvents, androidContextProvider, mainThreadRunner, executorService, reporting,
            context
        )

    private val adUnitFetcher: ConfigurationFetcher =
        AdUnitConfigurationFetcher(adService, adEventTracker)

    /**
     * The waterfall service runs on the same executor as the rest of the container.
     */
    private val adLoader: WaterfallLoadListener<Any> = WaterfallLoadListener(trackingEvents, adEventTracker, WaterfallService(executorService, trackingEvents))

    // Check to make sure the user hasn't used up their allotment of requests
    val loadAttemptLimiter = AdLoadLimiter()

    /**
     * Only the game id is used from the configuration.
     */
    override fun initialize(configuration: InitializationConfiguration) {
        gameInfoStore.setGameId(configuration.gameId)
    }

    /**
     * Host names are always copied; a null configuration updates only the endpoints, leaving
     * retries, load limits and ANR monitoring as they were.
     */
    override fun configure(
        names: Sdk.HostNames,
        configuration: Sdk.InitializationResponse.SdkConfiguration?
    ) {
        // Each call overwrites these four map entries.
        hostnames.endpointUrls[ServiceKinds.ServiceKind.INSTANTIATION] = names.waterfallInstantiationHostname
        hostnames.endpointUrls[ServiceKinds.ServiceKind.TRACKING] = names.trackingHostname
        hostnames.endpointUrls[ServiceKinds.ServiceKind.DIAGNOSTICS] = names.diagnosticEventHostname
        hostnames.endpointUrls[ServiceKinds.ServiceKind.S2S] = names.s2SHostname
        if (configuration != null) {
            retryManager.updateMaximumRetries(configuration.httpMaxNumRetries.toInt())

            // Load attempts per ad unit
            val loadAttemptMaximum = configuration.maximumLoadAttemptsPerAdUnitIdCount.toInt()
            // Zero falls back to 3: a server value of 0 gives 3 loads per window, and 5 gives 5.
            if (loadAttemptMaximum != 0) {
                loadAttemptLimiter.maxLoadsPerWindow.set(loadAttemptMaximum)
            } else {
                loadAttemptLimiter.maxLoadsPerWindow.set(3)
            }

            // Window when load attempts happens
            var loadWindow: Long = configuration.maximumLoadAttemptsTimeframeInMilliseconds
            // Zero falls back to 30000 ms, so a config of 0 with a maximum of 0 yields 3 loads per
            // 30 seconds.
            if (loadWindow == 0L) {
                loadWindow = 30000L
            }

            // Allotment of ad unit requests during a time window
            loadAttemptLimiter.loadWindowMillis.set(loadWindow)

            // Configure anr monitoring
            if (configuration.anrMonitorEnabled) {
                // The reporting flag is passed separately, so the monitor can run while
                // anrReportingEnabled is false.
                val anrReporter = AnrReporter(
                    configuration.anrReportingEnabled,
                    hostnames,
                    gameInfoStore,
                    httpCallbacks,
                    sdkContext,
                    deviceInfoCollector
                )
                val anrSettings = AnrMonitorSettings()
                val anrSourceFactory = AnrEventSource.Builder()
                val traceCollector = AnrTraceCollector()
                val anrMonitor = AnrMonitor(anrSettings, anrSourceFactory, traceCollector, anrReporter)
                // Lifecycle observers may only be added on the main thread.
                mainThreadRunner.post {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(anrMonitor)
                    // Only the exact STARTED state triggers an explicit start(); CREATED and
                    // RESUMED do not.
                    if (ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.STARTED) {
                        anrMonitor.start()
                    }
                }
            }
        }
    }


    /**
     * Each getter returns the object built at construction, so all callers share one instance per
     * container.
     */
    override fun getS2s(): S2SService {
        return s2s
    }

    override fun getAdvertisingIdProvider(): AdvertisingIdProvider {
        return advertisingIdProvider
    }

    override fun getAdapterRegistry(): AdapterConfigStore {
        return adapterRegistry
    }

    override fun getAdUnitFetcher(): ConfigurationFetcher {
        return adUnitFetcher
    }

    /**
     * The listener typed with Any is returned as AdLoader<*>.
     */
    override fun getAdLoader(): AdLoader<*> {
        return adLoader
    }

    override fun getExecutor(): ExecutorService {
        return executorService
    }

    override fun getTracker(): AdEventTracker {
        return adEventTracker
    }

    /**
     * The store is returned through its GameInfo interface.
     */
    override fun getGameInfo(): GameInfo {
        return gameInfoStore
    }

    override fun getInitializer(): Initializer {
        return initializer
    }

    override fun getReporter(): ErrorReporter {
        return reporting
    }

    override fun getDeviceInfo(): DeviceInfo {
        return deviceInfoCollector
    }

    /**
     * The application state monitor serves as the adapter manager.
     */
    override fun getAdapterManager(): AdapterManager {
        return applicationState
    }

    /**
     * The gate is the same limiter whose window and maximum configure sets.
     */
    override fun getAdRequestGate(): AdRequestGate {
        return loadAttemptLimiter
    }

    override fun getTracking(): TrackingEvents {
        return trackingEvents
    }

    override fun getMainThreadExecutor(): MainThreadRunner {
        return mainThreadRunner
    }
}
