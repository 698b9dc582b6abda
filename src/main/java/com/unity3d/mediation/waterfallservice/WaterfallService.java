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

    public void loadWaterfall(@NonNull WaterfallListener callback, @NonNull WaterfallAdapterFactory adapterFactory, @NonNull WaterfallConfig waterfall, @NonNull String placement, @NonNull String requestId, @NonNull ProtoAdFormat trackingEvent, @Nullable TrackingEvents.EventData trackingInfo) {
        executor.submit(() -> runWaterfall(callback, adapterFactory, waterfall, placement, requestId, trackingEvent, trackingInfo));
    }

    private void runWaterfall(WaterfallListener callback, WaterfallAdapterFactory adapterFactory, WaterfallConfig waterfall, String placement, String requestId, ProtoAdFormat trackingEvent, TrackingEvents.EventData trackingInfo) {
        int totalCount = waterfall.lineItems.size();
        tracker.trackWaterfallTotalDepth(requestId, placement, waterfall.id, totalCount);
        for (int i = 0; i < totalCount && !Thread.currentThread().isInterrupted(); i++) {
            LineItem item = waterfall.lineItems.get(i);
            boolean success = false;
            try {
                long startTime = SystemClock.elapsedRealtime();
                callback.onLineItemLoadStarted(item.name, item.adapterType, item.usageType);
                if (item.timeoutMillis < 0) {
                    String message = "Line item: " + item.name + " " + item.adapterType.name() + " has been skipped because " + item.timeoutMillis + " is less than 0!";
                    tracker.trackAdapterLoadFailed(requestId, trackingEvent, item.name, placement, item.adapterType, AdError.WATERFALL_LOAD_TIMEOUT, message, startTime, trackingInfo);
                    MediationLogger.logError(message);
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                    continue;
                }

                Waterfall<Object> adapter = getAdapter(requestId, placement, item, adapterFactory);
                if (adapter == null) {
                    tracker.trackAdapterLoadFailed(requestId, trackingEvent, item.name, placement, item.adapterType, AdError.ADAPTER_NOT_FOUND, "No valid adapter for " + item.adapterType.name() + " was found!", startTime, trackingInfo);
                    MediationLogger.logError("No valid adapter for " + item.adapterType.name() + " was found!");
                    this.tracker.trackFailedToFindAdapter(adapterFactory.getAdapterClass(), requestId, placement, item.adapterType);
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
                    continue;
                }

                WaterfallLoadCallback loadCallback = new WaterfallLoadCallback(this, item.timeoutMillis, requestId, trackingEvent, item, placement, startTime, trackingInfo);
                adapter.load(loadCallback, item.params);
                boolean completed = false;
                try {
                    completed = loadCallback.latch.await(loadCallback.timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    MediationLogger.logErrorWithCause("Waterfall service thread was interrupted: ", e);
                    Thread.currentThread().interrupt();
                }
                if (!completed) {
                    callback.onLineItemLoadFailed(item.name, item.adapterType, item.usageType);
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
                tracker.trackWaterfallLoadedDepth(requestId, placement, waterfall.id, totalCount, i + 1);
                return;
            }
        }

        LoadError error = LoadError.NO_FILL;
        callback.onWaterfallFailed(error, "No line item filled!");
    }

    public Waterfall getAdapter(@NonNull String requestId, @NonNull String placement, LineItem item, @NonNull WaterfallAdapterFactory adapterFactory) {
        Waterfall<Object> adapter = null;
        try {
            adapter = adapterFactory.createAdapter(item.adapterType);
        } catch (IllegalArgumentException e) {
            MediationLogger.debug("IWaterfallAdapterFactory.getAdapter(" + item.adapterType.name() + ") failed with exception " + e.getMessage());
            this.tracker.trackFailedToFindAdapter(adapterFactory.getAdapterClass(), requestId, placement, item.adapterType);
        }
        return adapter;
    }

}
