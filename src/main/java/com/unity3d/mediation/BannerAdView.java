/*
 * Drives a banner ad unit from load to refresh to destroy. load() waits for SDK initialization,
 * then loadInternal runs on the executor: it passes the load gate and the AdUnit state check,
 * fetches the ad unit configuration and runs its waterfall. The listener built by
 * createWaterfallListener shows the first banner that loads and hands a BannerAdLoadHandler the
 * configuration, ids and refresh interval, so reload can run the same waterfall again. Failures go
 * through handleLoadFailure, which tells a first load from a refresh by its refreshIndex. Every
 * listener call is posted to the main thread, and destroy stops the refresh timer and resets the
 * state to UNLOADED.
 */
package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.ad.AdStateException;
import com.unity3d.mediation.ad.AdUnit;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAd;
import com.unity3d.mediation.tracking.ConfigurationIdentifiers;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;
import com.unity3d.mediation.utilities.ViewVisibilityTracker;
import com.unity3d.mediation.waterfallservice.LineItem;
import com.unity3d.mediation.waterfallservice.WaterfallListener;
import com.unity3d.mediation.waterfallservice.WaterfallService;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A banner ad unit: a view that loads a banner into itself and refreshes it at the interval the
 * ad unit is configured with, while its activity is resumed.
 */
public class BannerAdView extends FrameLayout {
    /**
     * Placed in tracking events as the instance or request id when no configuration or request id
     * is known.
     */
    private static final String NO_ID = "00000000-0000-0000-0000-000000000000";
    private static final ProtoAdFormat FORMAT = ProtoAdFormat.AD_UNIT_FORMAT_BANNER;

    @NonNull
    public final String adUnitId;
    @NonNull
    public final BannerAdViewSize size;
    @NonNull
    public final Activity activity;
    @NonNull
    public final SdkServices services;
    @NonNull
    public final TrackingEvents tracking;
    @NonNull
    public final ExecutorService executorService;
    @NonNull
    public final MainThreadRunner mainThreadRunner;
    @NonNull
    public final WaterfallService waterfallService;
    @NonNull
    public final AdUnit stateHolder;
    @NonNull
    public final ActivityStateTracker activityStateTracker;

    public final AtomicReference<String> currentRequestId = new AtomicReference<>();
    /**
     * Set to 0 at each new load; the waterfall listener passes this value plus one as
     * refreshIndex, so 1 marks the first load and anything above 1 marks a refresh.
     */
    public final AtomicInteger currentRefreshIndex = new AtomicInteger(0);
    public final AtomicReference<ViewVisibilityTracker> visibilityTracker = new AtomicReference<>();
    // The line item whose banner is shown.
    public final AtomicReference<LineItem> lineItemRef = new AtomicReference<>();
    // Counted down when the first load ends, loaded or not.
    public final CountDownLatch loadLatch = new CountDownLatch(1);

    /**
     * Elapsed-realtime start of the current load or refresh, reset by loadInternal and reload and
     * passed to the loaded and failed tracking events.
     */
    public volatile long loadStartMillis;
    public volatile long lastLoadTimestamp;
    /**
     * Read once into a local before each use, since destroy may set it to null from another
     * thread.
     */
    @Nullable
    public volatile BannerRefreshTimer refreshTimer;
    @Nullable
    public volatile IBannerAdViewListener listener;

    /**
     * UnityMediation.initialize must have created UnityMediationServices.instance before this
     * runs; each view gets its own WaterfallService and AdUnit state, and the view's creation is
     * tracked at once.
     */
    public BannerAdView(@NonNull Activity activity, @NonNull String adUnitId, @NonNull BannerAdViewSize size) {
        super(activity);
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.size = size;
        this.services = UnityMediationServices.instance;
        this.tracking = services.getTracking();
        this.executorService = services.getExecutor();
        this.mainThreadRunner = services.getMainThreadExecutor();
        this.waterfallService = new WaterfallService(executorService, tracking);
        this.stateHolder = new AdUnit(adUnitId);
        this.activityStateTracker = new ActivityStateTracker(services.getAdapterManager(), activity);
        tracking.trackAdUnitCreated(FORMAT, adUnitId, null);
    }

    public void setListener(@Nullable IBannerAdViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public BannerAdViewSize getSize() {
        return size;
    }

    /**
     * Loads a banner once the SDK has initialized; the listener is told the result.
     */
    public void load() {
        // The load runs only after the initializer reports success; on failure the listener gets
        // SDK_NOT_INITIALIZED with the initializer's message.
        services.getInitializer().addListener(new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Submitted to the executor so the configuration fetch and the waterfall do not
                // run on the thread that delivered the callback.
                executorService.submit(BannerAdView.this::loadInternal);
            }

            @Override
            public void onInitializationFailed(SdkInitializationError errorCode, String message) {
                notifyFailedLoad(LoadError.SDK_NOT_INITIALIZED, message);
            }
        });
    }

    private void loadInternal() {
        AdRequestGate gate = services.getAdRequestGate();
        try {
            // Every load call is counted, but only a load from UNLOADED is also counted as an
            // unloaded load and passed to checkCanLoad, so repeat calls on a loading or loaded
            // unit skip the limit check.
            gate.recordLoad(adUnitId);
            if (stateHolder.getState() == AdState.UNLOADED) {
                gate.recordUnloadedLoad(adUnitId);
                gate.checkCanLoad(adUnitId);
            }
            stateHolder.load();
        } catch (AdStateException e) {
            // A unit that is already LOADED is reported as loaded rather than failed; LOADING maps
            // to AD_UNIT_LOADING and any other state to AD_UNIT_SHOWING, and none of these starts
            // a new request.
            if (e.state == AdState.LOADED) {
                notifyListener(viewListener -> viewListener.onBannerAdViewLoaded(this));
            } else {
                notifyFailedLoad(e.state == AdState.LOADING ? LoadError.AD_UNIT_LOADING : LoadError.AD_UNIT_SHOWING, e.getMessage());
            }
            return;
        } catch (AdLoadLimiter.LoadLimitException e) {
            notifyFailedLoad(LoadError.TOO_MANY_LOAD_REQUESTS, e.getMessage());
            return;
        }

        // A fresh request id for this load; the refresh index restarts at 0, so the first
        // waterfall result counts as index 1, a first load.
        String requestId = UUID.randomUUID().toString();
        currentRefreshIndex.set(0);
        loadStartMillis = SystemClock.elapsedRealtime();
        services.getTracker().onLoadCalled(adUnitId, requestId);
        // Sends both the total count and the from-UNLOADED count recorded by the gate above.
        tracking.trackAdUnitLoad(FORMAT, adUnitId, gate.getLoadCount(adUnitId), gate.getUnloadedLoadCount(adUnitId), null);
        try {
            ArrayList<AdNetworkSpec> adapters = services.getAdapterRegistry().getAdapters(adUnitId, AdType.BANNER);
            // The consents and the scrub_pii flag, false when unset, are read once here and kept
            // in this object, which is also handed to BannerAdLoadHandler with every loaded
            // banner.
            AdObjectData<BannerAd> data = new AdObjectData<>(
                    FORMAT,
                    adUnitId,
                    activity.getPackageName(),
                    DataPrivacy.getConsents(activity),
                    activity.getSharedPreferences(DataPrivacy.PREFERENCES, Context.MODE_PRIVATE).getBoolean("scrub_pii", false),
                    null,
                    new BannerWaterfallService(activity, size, new AdRequestContext())
            );
            // Fetched on the executor thread; the response supplies the tracking ids, the refresh
            // interval and the line items the waterfall is built from.
            Sdk.ConfigurationResponse response = services.getAdUnitFetcher().fetchConfiguration(data, requestId, adapters);
            TrackingIdentifiers ids = new ConfigurationIdentifiers(response);
            WaterfallListener<BannerAd> waterfallListener = createWaterfallListener(response, data, ids, requestId);
            waterfallService.loadWaterfall(waterfallListener, data.adapterFactory, new WaterfallBuilder(response).build(),
                    ids.getInstanceId(), adUnitId, FORMAT, null);
        } catch (LoadException e) {
            // Failures before the waterfall starts have no configuration or ids, so refreshIndex 1
            // makes handleLoadFailure treat them as a failed first load and track NO_ID.
            handleLoadFailure(null, null, null, null, 0, 1, e.loadError, e.getMessage());
        } catch (Throwable t) {
            // Any other throwable is reported first, then surfaces to the listener as UNKNOWN.
            services.getReporter().report(t);
            handleLoadFailure(null, null, null, null, 0, 1, LoadError.UNKNOWN, t.getMessage());
        }
    }

    private WaterfallListener<BannerAd> createWaterfallListener(Sdk.ConfigurationResponse response, AdObjectData<BannerAd> data,
                                                                TrackingIdentifiers ids, String requestId) {
        // Read once per configuration and captured, so every refresh driven by this listener uses
        // the same interval.
        long refreshIntervalMillis = response.getAdUnit().getRefreshIntervalInMilliseconds();
        return new WaterfallListener<BannerAd>() {
            @Override
            public void onLineItemLoaded(BannerAd bannerAd, String lineItemId, AdFormat adNetwork, LineItem lineItem, Enums.UsageType usageType) {
                // Stored before showing, so click, attach, detach and destroy tracking can name
                // this line item.
                lineItemRef.set(lineItem);
                tracking.trackAdUnitLoaded(FORMAT, adUnitId, ids.getInstanceId(), adNetwork, lineItemId, usageType, loadStartMillis, null);
                // The handler gets this same listener together with the configuration and data, so
                // a refresh can run the waterfall again through reload without a new fetch; it is
                // also given the index this result counts as.
                bannerAd.show(activity, new BannerAdLoadHandler(BannerAdView.this, this, response, data, ids,
                        refreshIntervalMillis, currentRefreshIndex.get() + 1, requestId));
            }

            @Override
            public void onLineItemLoadFailed(String lineItemId, AdFormat adNetwork, Enums.UsageType usageType) {
                // A single line item failing only logs; this listener reports a failure only from
                // onWaterfallFailed.
                MediationLogger.debug("Banner line item " + lineItemId + " of " + adNetwork + " failed to load.");
            }

            @Override
            public void onWaterfallFailed(LoadError error, String message) {
                // Index 1 marks a failed first load; a larger index, reached after refreshes,
                // keeps the banner already shown.
                handleLoadFailure(this, response, data, ids, refreshIntervalMillis, currentRefreshIndex.get() + 1, error, message);
            }
        };
    }

    /**
     * Runs the ad unit's waterfall again to refresh the banner.
     */
    public void reload(WaterfallListener waterfallListener, Sdk.ConfigurationResponse response, AdObjectData adObjectData,
                       TrackingIdentifiers ids, long refreshIntervalMillis) {
        // Reuses the configuration fetched at load, skipping the load gate and the state check,
        // and restarts the timing so tracked durations cover this refresh only.
        tracking.trackBannerRefreshCalled(adUnitId, ids.getInstanceId(), stateHolder.getState(), null);
        loadStartMillis = SystemClock.elapsedRealtime();
        waterfallService.loadWaterfall(waterfallListener, adObjectData.adapterFactory, new WaterfallBuilder(response).build(),
                ids.getInstanceId(), adUnitId, FORMAT, null);
    }

    /**
     * Reports a failed load or refresh; a failed refresh keeps the shown banner and tries again later.
     */
    public void handleLoadFailure(@Nullable WaterfallListener waterfallListener, @Nullable Sdk.ConfigurationResponse response,
                                  @Nullable AdObjectData adObjectData, @Nullable TrackingIdentifiers ids,
                                  long refreshIntervalMillis, int refreshIndex, LoadError error, String message) {
        tracking.trackAdUnitLoadFailed(FORMAT, adUnitId, ids == null ? NO_ID : ids.getInstanceId(), error, loadStartMillis, null);
        // Example: with currentRefreshIndex at 2 a failure arrives with refreshIndex 3, so the
        // listener hears onBannerAdViewRefreshed with the error, and timer.schedule is called with
        // the interval if a timer exists and the interval is positive; with refreshIndex 1 the
        // unit goes back to UNLOADED so a later load() can start over.
        if (refreshIndex > 1) {
            notifyListener(viewListener -> viewListener.onBannerAdViewRefreshed(this, error, message));
            // Read once into a local, since destroy may null the field from another thread between
            // the check and the call.
            BannerRefreshTimer timer = refreshTimer;
            if (timer != null && refreshIntervalMillis > 0) {
                timer.schedule(refreshIntervalMillis);
            }
        } else {
            stateHolder.setState(AdState.UNLOADED);
            notifyFailedLoad(error, message);
        }
        // Counted down on every failure; on a latch of one, calls after the first have no effect.
        loadLatch.countDown();
    }

    private void notifyFailedLoad(LoadError error, String message) {
        notifyListener(viewListener -> viewListener.onBannerAdViewFailedLoad(this, error, message));
    }

    /**
     * Tells the listener, if any, on the main thread.
     */
    private void notifyListener(Consumer<IBannerAdViewListener> call) {
        // The listener is read when the posted task runs, so whichever listener is set at that
        // moment is told, and nothing happens if none is set.
        mainThreadRunner.post(() -> {
            IBannerAdViewListener viewListener = listener;
            if (viewListener != null) {
                call.accept(viewListener);
            }
        });
    }

    /**
     * Stops refreshing and removes the banner.
     */
    public void destroy() {
        // The field is cleared before the timer is stopped, so a failure handled afterwards finds
        // no timer to schedule on; pending refreshes are dropped and the timer's thread is quit.
        BannerRefreshTimer timer = refreshTimer;
        refreshTimer = null;
        if (timer != null) {
            timer.reloadHandler.handler.removeCallbacksAndMessages(null);
            timer.reloadHandler.thread.quit();
        }
        removeAllViews();
        LineItem item = lineItemRef.get();
        String requestId = currentRequestId.get();
        // Tracked before the reset, so the event carries the state the unit had when destroyed;
        // line item fields go as null when no banner loaded, and a missing request id goes as
        // NO_ID.
        tracking.trackBannerAdapterDestroyed(adUnitId, requestId == null ? NO_ID : requestId,
                item == null ? null : item.name, item == null ? null : item.usageType,
                item == null ? null : item.adapterType, stateHolder.getState(), null);
        // Back to UNLOADED, so a later load() is counted and limit-checked as a load from
        // UNLOADED.
        stateHolder.setState(AdState.UNLOADED);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LineItem item = lineItemRef.get();
        // Line item fields are null when no banner has loaded yet.
        tracking.trackBannerAttachedToViewHierarchy(adUnitId, item == null ? null : item.adapterType,
                item == null ? null : item.usageType, stateHolder.getState(), null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LineItem item = lineItemRef.get();
        tracking.trackBannerRemovedFromViewHierarchy(adUnitId, item == null ? null : item.name, item == null ? null : item.adapterType,
                item == null ? null : item.usageType, stateHolder.getState(), null);
    }

    /**
     * Receives the events of the banners this view loads.
     */
    public class AdRequestContext implements BannerAdListener {

        public void onBannerLoaded() {
            MediationLogger.debug("Banner of ad unit " + adUnitId + " loaded.");
        }

        public void onBannerClicked() {
            LineItem item = lineItemRef.get();
            String requestId = currentRequestId.get();
            // A click is tracked only once a line item has loaded, but the app listener is told in
            // either case.
            if (item != null) {
                tracking.trackBannerClicked(adUnitId, requestId == null ? NO_ID : requestId, item.adapterType,
                        item.usageType, item.name, null);
            }
            notifyListener(viewListener -> viewListener.onBannerAdViewClicked(BannerAdView.this));
        }
    }
}
