/*
 * Base for ad units that load one ad through a server-configured waterfall and then show it.
 * loadAd checks the ad state and the request gate and assigns a fresh load request id. It then
 * submits an advertising id fetch and loadAdInternal to the executor. loadAdInternal gets adapters
 * from the config store, fetches the configuration, builds a WaterfallConfig and hands it to the
 * AdLoader. A successful load fills the shared impression builder and the atomic references, then
 * marks the state LOADED, and showAd reads those references to show and track the ad. Results of
 * the background load reach the listener on the activity's UI thread, while rejections inside
 * loadAd and showAd call the listener on the calling thread.
 */
package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.unity3d.mediation.ad.AdLoadListener;
import com.unity3d.mediation.ad.AdShowListener;
import com.unity3d.mediation.ad.AdStateException;
import com.unity3d.mediation.ad.AdUnit;
import com.unity3d.mediation.errors.AdError;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.gameinfo.GameInfo;
import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.ad.AdapterAd;
import com.unity3d.mediation.mediationadapter.ad.AdapterLoadListener;
import com.unity3d.mediation.mediationadapter.ad.AdapterShowParameters;
import com.unity3d.mediation.reporting.ErrorReporter;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ConfigurationIdentifiers;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.tracking.TrackingUtil;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;
import com.unity3d.mediation.utilities.AdvertisingIdProvider;
import com.unity3d.mediation.waterfallservice.LineItem;
import com.unity3d.mediation.waterfallservice.WaterfallConfig;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ad unit abstract implementation class that provides a baseline for rewarded, interstitial, and
 * banner ads.
 *
 * @param <L> load listener type (rewarded, interstitial, banner, etc.).
 * @param <S> ad show parameters type.
 * @param <A> ad type, which will depend on the ad format.
 */
public abstract class AbstractAdUnit<L extends AdapterLoadListener, S extends AdapterShowParameters, A extends AdapterAd<L, S>> {

    /**
     * Key passed to the config store, the configuration fetcher, the request gate and every
     * tracking call for this unit.
     */
    @NonNull
    public final String adUnitId;

    /**
     * Loaded adapter ad; it stays null until onLoaded stores it, and showAd treats null as not
     * loaded.
     */
    public final AtomicReference<A> adRef = new AtomicReference<>();
    /**
     * Name of the line item that won the last load, reused when tracking show failures.
     */
    public final AtomicReference<String> lineItemId = new AtomicReference<>();
    public final AtomicReference<AdFormat> adapterNetworkRef = new AtomicReference<>();
    /**
     * Network and usage type of the winning line item, sent with show tracking together with
     * lineItemId.
     */
    public final AtomicReference<Enums.UsageType> usageTypeRef = new AtomicReference<>();
    /**
     * Configuration identifiers of the last fetched configuration, set before the waterfall
     * starts; showAd and failShow read its instance id.
     */
    public final AtomicReference<TrackingIdentifiers> trackingRef = new AtomicReference<>();

    /**
     * Replaced with a new random UUID on each accepted loadAd call and passed to the fetcher, the
     * loader and the session tracker, so their events share one id.
     */
    public final AtomicReference<String> loadRequestId = new AtomicReference<>();

    @NonNull
    public final ProtoAdFormat adFormat;

    /**
     * State machine for this unit; its load() and show() throw AdStateException carrying the
     * current state when the transition is refused.
     */
    @NonNull
    public final AdUnit adState;

    @NonNull
    public final ExecutorService executor;

    @NonNull
    public final Activity activity;

    @NonNull
    public final Initializer initializer;

    /**
     * One builder reused across loads; each success overwrites its fields before the ad is marked
     * loaded.
     */
    @NonNull
    public final ImpressionData.Builder impressionData;

    @NonNull
    public final ConfigurationFetcher configFetcher;

    @NonNull
    public final String packageName;

    @NonNull
    public final AdvertisingIdProvider advertisingIdProvider;

    @NonNull
    public final AdapterConfigStore configRepository;

    @NonNull
    public final GameInfo gameInfo;

    @NonNull
    public final AdEventTracker sessionTracker;

    @NonNull
    public final TrackingEvents eventTracker;

    @NonNull
    public final ErrorReporter errorReporter;

    @NonNull
    public final AdLoader waterfallClient;

    /**
     * Counts load attempts per ad unit and can refuse loads made from the UNLOADED state.
     */
    @NonNull
    public final AdRequestGate retryGate;

    /**
     * Elapsed-realtime stamp of the last successful load, sent with the show event and reset to 0
     * after a show.
     */
    public long loadedMillis = 0;
    /**
     * Copied from the configuration response on each successful load.
     */
    public volatile boolean impressionReportingEnabled = false;

    /**
     * Convenience constructor that takes every collaborator from UnityMediationServices.instance,
     * so that instance must be set up before any ad unit is created.
     */
    public AbstractAdUnit(
        @NonNull Activity activity,
        @NonNull String adUnitId,
        @NonNull ProtoAdFormat adFormat
    ) {
        this(
            activity, adUnitId, adFormat,
            UnityMediationServices.instance.getExecutor(),
            UnityMediationServices.instance.getTracking(),
            UnityMediationServices.instance.getTracker(),
            UnityMediationServices.instance.getAdapterRegistry(),
            UnityMediationServices.instance.getInitializer(),
            UnityMediationServices.instance.getAdvertisingIdProvider(),
            UnityMediationServices.instance.getGameInfo(),
            UnityMediationServices.instance.getAdUnitFetcher(),
            UnityMediationServices.instance.getAdLoader(),
            UnityMediationServices.instance.getReporter(),
            UnityMediationServices.instance.getAdRequestGate()
        );
    }

    /**
     * Each collaborator is checked with Objects.requireNonNull, so a missing dependency fails here
     * with a NullPointerException rather than later during a load.
     */
    public AbstractAdUnit(
        @NonNull Activity activity,
        @NonNull String adUnitId,
        @NonNull ProtoAdFormat adFormat,
        @NonNull ExecutorService executor,
        @NonNull TrackingEvents eventTracker,
        @NonNull AdEventTracker sessionTracker,
        @NonNull AdapterConfigStore configRepository,
        @NonNull Initializer initializer,
        @NonNull AdvertisingIdProvider advertisingIdProvider,
        @NonNull GameInfo gameInfo,
        @NonNull ConfigurationFetcher configFetcher,
        @NonNull AdLoader waterfallClient,
        @NonNull ErrorReporter errorReporter,
        @NonNull AdRequestGate retryGate
    ) {
        super();

        this.activity = Objects.requireNonNull(activity);
        this.adUnitId = Objects.requireNonNull(adUnitId);
        this.adFormat = Objects.requireNonNull(adFormat);
        this.initializer = Objects.requireNonNull(initializer);

        this.executor = Objects.requireNonNull(executor);
        this.sessionTracker = Objects.requireNonNull(sessionTracker);
        this.configRepository = Objects.requireNonNull(configRepository);
        this.advertisingIdProvider = Objects.requireNonNull(advertisingIdProvider);
        this.eventTracker = Objects.requireNonNull(eventTracker);

        // Must stay after eventTracker is assigned; one creation event is sent per instance.
        this.eventTracker.trackAdUnitCreated(adFormat, adUnitId, null);

        this.gameInfo = Objects.requireNonNull(gameInfo);
        this.configFetcher = Objects.requireNonNull(configFetcher);
        this.waterfallClient = Objects.requireNonNull(waterfallClient);

        this.adState = new AdUnit(this.adUnitId);
        this.impressionData = new ImpressionData.Builder();
        // The package name is read once from the activity and reused for every configuration
        // request.
        this.packageName = activity.getPackageName();

        this.errorReporter = Objects.requireNonNull(errorReporter);
        this.retryGate = Objects.requireNonNull(retryGate);
    }

    /**
     * Runs preloading through the advertising id provider; called on the executor.
     */
    private void startPreload() {
        // Only starts the advertising id fetch; loadAd submits this task to the executor ahead of
        // the load task.
        advertisingIdProvider.fetch(activity);
    }

    /**
     * @return The waterfall adapter factory matching the ad format.
     */
    public abstract WaterfallAdapterFactory<A> createWaterfall();

    /**
     * Calls load on this ad unit.
     *
     * @param listener The load listener to send the result to.
     * @param startMillis The timestamp when load was called, used to measure time to load.
     */
    private void loadAdInternal(
        @NonNull final AdLoadListener listener,
        @NonNull final long startMillis
    ) {
        // Any exception in this block ends the load: the state returns to UNLOADED and the
        // listener gets a failure. The nested conditional maps the format to an AdType: rewarded,
        // interstitial and banner each map to their own type, and any other format maps to
        // UNKNOWN.
        try {
            // get the correct adapters
            ArrayList<AdNetworkSpec> adapters = configRepository.getAdapters(
                this.adUnitId,
                adFormat != ProtoAdFormat.AD_UNIT_FORMAT_REWARDED
                    ? adFormat != ProtoAdFormat.AD_UNIT_FORMAT_INTERSTITIAL
                        ? adFormat != ProtoAdFormat.AD_UNIT_FORMAT_BANNER ? AdType.UNKNOWN : AdType.BANNER
                        : AdType.INTERSTITIAL
                    : AdType.REWARDED
            );

            // Bundles the format, unit id, package name, consents, the scrub_pii preference (false
            // when never stored) and a fresh waterfall adapter factory from the subclass, for use
            // by both the fetcher and the loader.
            AdObjectData adObjectData = new AdObjectData<>(
                this.adFormat,
                this.adUnitId,
                this.packageName,
                DataPrivacy.getConsents(activity),
                activity.getSharedPreferences(DataPrivacy.PREFERENCES, Context.MODE_PRIVATE).getBoolean("scrub_pii", false),
                null,
                createWaterfall()
            );
            // A LoadException thrown here is caught below and keeps its own LoadError; the request
            // id is the one loadAd set before submitting this task.
            Sdk.ConfigurationResponse configurationResponse = this.configFetcher.fetchConfiguration(
                adObjectData,
                loadRequestId.get(),
                adapters
            );
            // Turns the response's line items into a WaterfallConfig, giving 30000 ms to any item
            // whose timeout is 0.
            WaterfallConfig waterfall = new WaterfallBuilder(configurationResponse).build();

            final ConfigurationIdentifiers ids = new ConfigurationIdentifiers(configurationResponse);
            // Stored before loading so that showAd and failShow can read the instance id once an
            // ad is loaded.
            trackingRef.set(ids);
            // Passes attempt number 1; the callback below stores the result on success and resets
            // the state on failure.
            waterfallClient.load(waterfall, new LoadCallback<A>() {
                @Override
                public void onLoaded(A ad, LineItem lineItem) {
                    // fill in the impression data
                    impressionData.currency = lineItem.currency;
                    // Converts micros to currency units, e.g. 2,500,000 micros becomes 2.5.
                    impressionData.revenue = lineItem.revenueInMicros / 1E6;
                    impressionData.revenueInMicros = lineItem.revenueInMicros;
                    impressionData.adSourceName = TrackingUtil.getAdPlatform(lineItem.adapterType);
                    impressionData.lineItemId = lineItem.name;
                    impressionData.lineItemName = lineItem.placement;
                    impressionData.lineItemPriority = lineItem.priority.name();
                    impressionData.adSourceInstance = ad.getAdSourceInstance();
                    impressionData.adUnitId = adUnitId;
                    impressionData.appVersion = gameInfo.getAppVersion();
                    impressionData.country = configurationResponse.getIsoCountryCode();

                    // The remaining fields are written through the builder returned by
                    // setAdUnitFormat.
                    ImpressionData.Builder data = impressionData.setAdUnitFormat(configurationResponse.getAdUnit().getAdUnitFormat());
                    data.adUnitName = configurationResponse.getAdUnit().getAdUnitName();
                    data.instanceId = configurationResponse.getInstanceId();
                    data.revenueAccuracy = lineItem.revenueAccuracy.name();

                    // remember whether impression reporting is enabled
                    impressionReportingEnabled = configurationResponse.getEnableImpressionReporting();

                    // the ad is now ready to use
                    adRef.set(ad);
                    lineItemId.set(lineItem.name);
                    adapterNetworkRef.set(lineItem.adapterType);
                    usageTypeRef.set(lineItem.usageType);
                    // LOADED is set only after the ad and line item references are stored, so a
                    // show that adState.show() admits after this point finds them filled.
                    adState.setState(AdState.LOADED);

                    // notify the caller once we're done
                    loadedMillis = SystemClock.elapsedRealtime();
                    // The listener is told on the UI thread; loadedMillis was stamped just before,
                    // for show tracking.
                    activity.runOnUiThread(listener::onAdLoaded);
                }

                // The whole waterfall failed. The state returns to UNLOADED, which lets a later
                // loadAd pass the state check, and the listener is told on the UI thread.
                @Override
                public void onFailed(LoadError error, String reason) {
                    // update state
                    adState.setState(AdState.UNLOADED);

                    // notify the caller once we're done
                    activity.runOnUiThread(() -> listener.onAdFailedLoad(error, reason));
                }
            }, adObjectData, ids, loadRequestId.get(), startMillis, 1);

        } catch (LoadException e) {
            // update state
            adState.setState(AdState.UNLOADED);
            // Configuration or setup failures arrive with their own LoadError and are not sent to
            // the error reporter.
            reportLoadFailure(startMillis, e.loadError, e, listener);
        } catch (Throwable t) {
            // update state
            adState.setState(AdState.UNLOADED);
            // Unexpected throwables go to the error reporter and are surfaced as
            // LoadError.UNKNOWN.
            errorReporter.report(t);
            reportLoadFailure(startMillis, LoadError.UNKNOWN, t, listener);
        }
    }

    /**
     * Show an ad unit with the given parameters.
     *
     * @param showListener the listener to notify with the result.
     * @param showParams   the parameters of the show call.
     */
    public void showAd(final AdShowListener showListener, S showParams) {
        // A null listener is tracked as a blocked show with empty identifiers, then rejected with
        // an IllegalArgumentException thrown to the caller.
        if (showListener == null) {
            String message = String.format("AdUnit with adUnitId: %s can't be shown. " +
                    "ShowListener is null.",
                adUnitId);
            eventTracker.trackAdUnitShowFailed(adFormat, adUnitId,
                "", "", AdFormat.UNKNOWN,
                Enums.UsageType.UNKNOWN_USAGE_TYPE,
                AdError.ACTION_BLOCKED, message);
            throw new IllegalArgumentException("You must pass in a valid ShowListener.");
        }

        // adState.show() throws AdStateException when the unit is not in a showable state; that
        // skips the show and lands in the first catch.
        try {
            // start preparing to show
            adState.show();

            // Uses the id from the most recent loadAd, which links this show to that load.
            sessionTracker.onShowCalled(adUnitId, loadRequestId.get());

            // show the loaded ad
            if (adRef.get() != null) {
                // The adapter shows on the calling thread using this unit's activity; the show is
                // then tracked with the load stamp, and the stamp is reset to 0.
                adRef.get().show(activity, showParams);
                eventTracker.trackAdUnitShow(adFormat, adUnitId, trackingRef.get().getInstanceId(), adapterNetworkRef.get(), usageTypeRef.get(), loadedMillis);
                loadedMillis = 0;
            } else {
                // Reached when the state allowed a show but no ad is stored; failShow also resets
                // the state to UNLOADED.
                failShow(showListener, ShowError.AD_NOT_LOADED, "the mediation ad was null");
            }

        } catch (AdStateException e) {
            // Falls back to "UNKNOWN" when the exception has no message.
            String message = e.getMessage() == null ? "UNKNOWN" : e.getMessage();
            eventTracker.trackAdUnitShowFailed(adFormat, adUnitId,
                "", "", AdFormat.UNKNOWN,
                Enums.UsageType.UNKNOWN_USAGE_TYPE,
                AdError.ACTION_BLOCKED, message);
            // Every state rejection reaches the listener as AD_NOT_LOADED, whatever the current
            // state is; this path does not reset the state.
            showListener.onAdFailedShow(ShowError.AD_NOT_LOADED, message);
        } catch (Throwable t) {
            // Unexpected errors are reported on the executor, so the caller's thread only runs
            // failShow.
            executor.submit(() -> reportError(t));
            failShow(showListener, ShowError.UNKNOWN, t.getMessage());
        }
    }

    /**
     * Loads an ad once the SDK has initialized, and notifies the listener of the result.
     *
     * @param listener The AdLoadListener to send the result to.
     */
    public void load(@NonNull AdLoadListener listener) {
        // Defers the load: the request is handed to the initializer, wrapped in an
        // InitializationCallback for this unit and listener.
        initializer.addListener(new InitializationCallback(this, listener));
    }

    /**
     * Loads an ad, and notifies the listener of the result.
     *
     * @param listener The AdLoadListener to send the result to.
     */
    public void loadAd(final AdLoadListener listener) {
        // Rejected synchronously, before any counting or state change.
        if (listener == null) {
            throw new IllegalArgumentException("You must pass in a valid LoadListener.");
        }

        try {
            // Every call is counted, including calls that the state check rejects later.
            retryGate.recordLoad(adUnitId);

            // Only loads made while UNLOADED are counted separately and checked against the limit.
            // checkCanLoad throws LoadLimitException after the attempt has already been recorded.
            if (adState.getState() == AdState.UNLOADED) {
                retryGate.recordUnloadedLoad(adUnitId);
                retryGate.checkCanLoad(adUnitId);
            }

            // Throws AdStateException carrying the current state when a load cannot start, e.g.
            // while LOADING or SHOWING.
            adState.load();

            // generate a new load request id
            loadRequestId.set(UUID.randomUUID().toString());
            // A new id is set for each accepted load before the tasks are submitted, so
            // loadAdInternal reads it.
            sessionTracker.onLoadCalled(adUnitId, loadRequestId.get());

            // Sends both counters as recorded above, so they include this call.
            eventTracker.trackAdUnitLoad(adFormat, adUnitId, retryGate.getLoadCount(adUnitId), retryGate.getUnloadedLoadCount(adUnitId), null);
            // prepare to preload
            final long startTime = SystemClock.elapsedRealtime();
            // begin preloading
            executor.submit(() -> startPreload());
            // startTime is taken on the caller's thread, so the measured time to load includes the
            // wait in the executor queue.
            executor.submit(() -> loadAdInternal(listener, startTime));
        } catch (AdStateException exp) {
            // Already LOADED: success is reported at once on the calling thread and no new load
            // starts.
            if (exp.state == AdState.LOADED) {
                listener.onAdLoaded();
            } else {
                // LOADING maps to AD_UNIT_LOADING, SHOWING maps to AD_UNIT_SHOWING, and any other
                // refused state maps to UNKNOWN.
                LoadError loadError = LoadError.UNKNOWN;
                if (exp.state == AdState.LOADING) {
                    loadError = LoadError.AD_UNIT_LOADING;
                } else if (exp.state == AdState.SHOWING) {
                    loadError = LoadError.AD_UNIT_SHOWING;
                }
                listener.onAdFailedLoad(loadError, exp.getMessage());
            }
        } catch (AdLoadLimiter.LoadLimitException exp) {
            // The gate refused the load, so nothing was submitted.
            listener.onAdFailedLoad(LoadError.TOO_MANY_LOAD_REQUESTS, exp.getMessage());
        }
    }

    /**
     * Report an internal Unity Mediation error.
     *
     * @param t the throwable to report.
     */
    private void reportError(Throwable t) {
        errorReporter.report(t);
    }

    /**
     * Report any load failure.
     *
     * @param startMillis the start time of the load process.
     * @param loadError   the {@link LoadError} that describes the failure.
     * @param listener    the listener to notify of callbacks.
     */
    public final void reportLoadFailure(
        final long startMillis,
        final LoadError loadError,
        final Throwable t,
        final AdLoadListener listener
    ) {
        // The listener is notified on the UI thread with the throwable's message; logging and
        // tracking run on the current thread.
        activity.runOnUiThread(() -> listener.onAdFailedLoad(loadError, t.getMessage()));
        MediationLogger.logError(t.toString());
        // startMillis lets the tracker measure the time until the failure.
        eventTracker.trackAdUnitLoadFailed(
            adFormat,
            adUnitId,
            "00000000-0000-0000-0000-000000000000",
            loadError,
            startMillis,
            null
        );
    }


    /**
     * Report a failure to show the ad.
     *
     * @param showListener the listener to notify with a result.
     * @param showError    the error to leave the user.
     */
    public final void failShow(
        AdShowListener showListener,
        ShowError showError,
        String additionalInfo
    ) {
        // For example, "the mediation ad was null" yields "Ad failed to show because the mediation
        // ad was null.".
        String message = String.format("Ad failed to show because %s.", additionalInfo);
        // Tracked as AD_NOT_LOADED whatever showError is, using the identifiers and line item
        // stored by the last load.
        eventTracker.trackAdUnitShowFailed(adFormat, adUnitId,
            trackingRef.get().getInstanceId(),
            lineItemId.get(),
            adapterNetworkRef.get(), usageTypeRef.get(),
            AdError.AD_NOT_LOADED, message
        );
        // Reset state
        adState.setState(AdState.UNLOADED);
        // Notify of failed show
        showListener.onAdFailedShow(showError, message);
    }

    public @NonNull AdState getAdState() {
        return adState.getState();
    }

    public @NonNull String getAdUnitId() {
        return this.adUnitId;
    }
}
