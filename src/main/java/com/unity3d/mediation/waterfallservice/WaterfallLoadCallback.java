/*
 * Load callback for one line item that logs and tracks a failed load and releases the waiting
 * waterfall thread. WaterfallService builds one per line item and waits on its inherited latch for
 * up to the item's timeout. When that wait times out, the service calls onLoadFailed itself.
 */
package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

public class WaterfallLoadCallback extends WaterfallCallback {
    public final WaterfallService service;
    public final String adUnitId;
    public final ProtoAdFormat adUnitFormat;
    public final LineItem lineItem;
    public final String instanceId;
    public final long startTime;
    public final TrackingEvents.EventData eventExtras;

    public WaterfallLoadCallback(WaterfallService service, long milliTimeout, String adUnitId, ProtoAdFormat adUnitFormat, LineItem lineItem, String instanceId, long startTime, TrackingEvents.EventData eventExtras) {
        super(milliTimeout);
        this.service = service;
        this.adUnitId = adUnitId;
        this.adUnitFormat = adUnitFormat;
        this.lineItem = lineItem;
        this.instanceId = instanceId;
        this.startTime = startTime;
        this.eventExtras = eventExtras;
    }

    @Override
    public void onLoadFailed(AdError adError, String failureReason) {
        MediationLogger.info(adError + ": " + failureReason);
        // Counting down before the tracker call lets the thread waiting in runWaterfall resume
        // without waiting on tracking.
        this.latch.countDown();
        // Reports the failure with this line item's name and adapter type and the startTime
        // captured when its load began.
        this.service.tracker.trackAdapterLoadFailed(this.adUnitId, this.adUnitFormat, lineItem.name, this.instanceId, lineItem.adapterType, adError, failureReason, this.startTime, this.eventExtras);
    }
}
