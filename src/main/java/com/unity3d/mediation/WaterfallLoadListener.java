/*
 * AdLoader that runs one waterfall through a WaterfallService and reports its progress. load()
 * records the start in the session reporter, then passes a listener, together with the factory,
 * config and ids from AdObjectData, to loadWaterfall. The session reporter records each loaded or
 * failed line item. A loaded item or a failure of the whole waterfall is also tracked as an
 * ad-unit event and forwarded to the LoadCallback.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.waterfallservice.LineItem;
import com.unity3d.mediation.waterfallservice.WaterfallConfig;
import com.unity3d.mediation.waterfallservice.WaterfallListener;
import com.unity3d.mediation.waterfallservice.WaterfallService;

/**
 * Implementation of loader with waterfall logic.
 */
public class WaterfallLoadListener<A> implements AdLoader<A> {

    /**
     * Ad-unit level event tracking, fed only by outcomes of the whole waterfall.
     */
    public final TrackingEvents tracker;
    /**
     * Session tracker, fed with the waterfall start and with each line item outcome.
     */
    public final AdEventTracker reporter;
    public final WaterfallService waterfallClient;

    public WaterfallLoadListener(
        @NonNull TrackingEvents tracker,
        @NonNull AdEventTracker reporter,
        @NonNull WaterfallService waterfallClient
    ) {
        this.tracker = tracker;
        this.reporter = reporter;
        this.waterfallClient = waterfallClient;
    }

    @Override
    public void load(
        @NonNull WaterfallConfig waterfall,
        @NonNull LoadCallback loadCallback,
        @NonNull AdObjectData<A> adObjectData,
        @NonNull TrackingIdentifiers trackingIdentifiers,
        @NonNull String requestId,
        @NonNull long startMillis,
        int attempt
    ) {
        // The start is recorded before the service runs, so the line item events that follow
        // belong to it.
        reporter.onWaterfallLoadStarted(trackingIdentifiers, adObjectData.adUnitId, requestId, attempt);
        waterfallClient.loadWaterfall(
            new WaterfallListener<A>() {
                @Override
                public void onLineItemLoaded(
                    A object,
                    String lineItemId,
                    AdFormat adapterName,
                    LineItem item,
                    Enums.UsageType usageType
                ) {
                    // Both trackers are told before the callback, so these events precede the
                    // unit's state change. The session event uses the listener's usageType, while
                    // the unit event uses item.usageType.
                    reporter.onAdLoaded(lineItemId, adapterName, trackingIdentifiers, adObjectData.adUnitId, requestId, usageType, attempt);
                    tracker.trackAdUnitLoaded(
                        adObjectData.trackingAdUnitFormat,
                        adObjectData.adUnitId,
                        trackingIdentifiers.getInstanceId(),
                        adapterName,
                        lineItemId,
                        item.usageType,
                        startMillis,
                        adObjectData.eventExtras
                    );
                    loadCallback.onLoaded(object, item);
                }

                @Override
                public void onLineItemLoadFailed(String lineItemId, AdFormat adapterName, Enums.UsageType usageType) {
                    // A single line item failure is only recorded; the LoadCallback is not called
                    // here.
                    reporter.onAdFailed(lineItemId, adapterName, trackingIdentifiers, adObjectData.adUnitId, requestId, usageType, attempt);
                }

                @Override
                public void onWaterfallFailed(LoadError error, String message) {
                    // startMillis from the caller lets the failure event carry the time since the
                    // load was requested; the callback runs after the tracking.
                    tracker.trackAdUnitLoadFailed(adObjectData.trackingAdUnitFormat, adObjectData.adUnitId, trackingIdentifiers.getInstanceId(), error, startMillis, adObjectData.eventExtras);
                    loadCallback.onFailed(error, message);
                }
            },
            adObjectData.adapterFactory,
            waterfall,
            trackingIdentifiers.getInstanceId(),
            adObjectData.adUnitId,
            adObjectData.trackingAdUnitFormat,
            adObjectData.eventExtras
        );
    }
}
