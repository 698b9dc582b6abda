/*
 * Runs a waterfall of line items on an executor, trying each in order until one loads. For each
 * item it gets an adapter from the factory, starts a load with a WaterfallLoadCallback, and blocks
 * on that callback's latch for up to the item's timeout. Each outcome goes to the
 * WaterfallListener and the tracker. The first success ends the run, and if no item loads the
 * listener gets a NO_FILL failure.
 */
package com.unity3d.mediation.waterfallservice;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class WaterfallService {
    public final ExecutorService executor;
    public final TrackingEvents tracker;

    public WaterfallService(@NonNull ExecutorService executor, @NonNull TrackingEvents tracker) {
        this.executor = executor;
        this.tracker = tracker;
    }

    public void loadWaterfall(@NonNull WaterfallListener callback, @NonNull WaterfallAdapterFactory adapterFactory, @NonNull WaterfallConfig waterfall, @NonNull String instanceId, @NonNull String adUnitId, @NonNull ProtoAdFormat adUnitFormat, @Nullable TrackingEvents.EventData eventExtras) {
        // Returns at once; all loading and listener calls happen on an executor thread.
        executor.submit(() -> runWaterfall(callback, adapterFactory, waterfall, instanceId, adUnitId, adUnitFormat, eventExtras));
    }

    private void runWaterfall(WaterfallListener callback, WaterfallAdapterFactory adapterFactory, WaterfallConfig waterfall, String instanceId, String adUnitId, ProtoAdFormat adUnitFormat, TrackingEvents.EventData eventExtras) {
        // An empty list still tracks a total depth of 0 and then ends in onWaterfallFailed.
        int totalCount = waterfall.lineItems.size();
        tracker.trackWaterfallTotalDepth(adUnitId, instanceId, waterfall.id, totalCount);
        // Items load one after another, never in parallel; an interrupt stops the loop before the
        // next item starts, which then falls through to NO_FILL.
        for (int i = 0; i < totalCount && !Thread.currentThread().isInterrupted(); i++) {
            LineItem item = waterfall.lineItems.get(i);
            boolean success = false;
            try {
                long startTime = SystemClock.elapsedRealtime();
                callback.onLineItemLoadStarted(item.name, item.adapterType, item.usageType);
                // A negative timeout skips the item without calling any adapter and reports it as
                // WATERFALL_LOAD_TIMEOUT; a timeout of 0 is still tried, with no time to wait.
                if (item.timeoutMillis < 0) {
                    String message = "Line item: " + item.name + " " + item.adapterType.name() + " has been skipped because " + item.timeoutMillis + " is less than 0!";
                    tracker.trackAdapterLoadFailed(adUnitId, adUnitFormat, item.name, instanceId, item.adapterType, AdError.WATERFALL_LOAD_TIMEOUT, message, startTime, eventExtras);
                    MediationLogger.logError(message);
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                    continue;
                }

                Waterfall<Object> adapter = getAdapter(adUnitId, instanceId, item, adapterFactory);
                // getAdapter returns null when the factory rejects the adapter type with
                // IllegalArgumentException.
                if (adapter == null) {
                    tracker.trackAdapterLoadFailed(adUnitId, adUnitFormat, item.name, instanceId, item.adapterType, AdError.ADAPTER_NOT_FOUND, "No valid adapter for " + item.adapterType.name() + " was found!", startTime, eventExtras);
                    MediationLogger.logError("No valid adapter for " + item.adapterType.name() + " was found!");
                    this.tracker.trackFailedToFindAdapter(adapterFactory.getAdapterClass(), adUnitId, instanceId, item.adapterType);
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                    continue;
                }

                WaterfallLoadCallback loadCallback = new WaterfallLoadCallback(this, item.timeoutMillis, adUnitId, adUnitFormat, item, instanceId, startTime, eventExtras);
                // load runs before the wait starts, so an adapter that calls back synchronously
                // has already counted the latch down, and the await returns true at once.
                adapter.load(loadCallback, item.params);
                boolean completed = false;
                try {
                    // await returns false on timeout; if the thread is interrupted, completed
                    // stays false and the item is handled as a timeout.
                    completed = loadCallback.latch.await(loadCallback.timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    MediationLogger.logErrorWithCause("Waterfall service thread was interrupted: ", e);
                    Thread.currentThread().interrupt();
                }
                if (!completed) {
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                    // On timeout the service reports the failure through the load callback itself,
                    // which counts its latch down and tracks WATERFALL_LOAD_TIMEOUT.
                    loadCallback.onLoadFailed(AdError.WATERFALL_LOAD_TIMEOUT, "Line item: " + item.adapterType.name() + " with values " + item.params.toString() + " failed to load because of timeout.");
                } else if (loadCallback.loaded) {
                    callback.onLineItemLoaded(loadCallback.loadedAd, item.name, item.adapterType, item, item.usageType);
                    success = true;
                } else {
                    MediationLogger.info("Line item: " + item.adapterType.name() + " with values " + item.params.toString() + " failed to load.");
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                }
            } catch (Exception e) {
                callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                MediationLogger.logException(e);
            }

            if (success) {
                // Depth is 1-based: with 3 items where the second loads, this tracks total 3 and
                // depth 2, and the return skips onWaterfallFailed.
                tracker.trackWaterfallLoadedDepth(adUnitId, instanceId, waterfall.id, totalCount, i + 1);
                return;
            }
        }

        callback.onWaterfallFailed(LoadError.NO_FILL, "No line item filled!");
    }

    /**
     * Returns null instead of throwing when the factory rejects the type, after tracking that no
     * adapter was found; any other exception from the factory reaches the caller.
     */
    public Waterfall getAdapter(@NonNull String adUnitId, @NonNull String instanceId, LineItem item, @NonNull WaterfallAdapterFactory adapterFactory) {
        Waterfall<Object> adapter = null;
        try {
            adapter = adapterFactory.createAdapter(item.adapterType);
        } catch (IllegalArgumentException e) {
            MediationLogger.debug("IWaterfallAdapterFactory.getAdapter(" + item.adapterType.name() + ") failed with exception " + e.getMessage());
            this.tracker.trackFailedToFindAdapter(adapterFactory.getAdapterClass(), adUnitId, instanceId, item.adapterType);
        }
        return adapter;
    }

}
