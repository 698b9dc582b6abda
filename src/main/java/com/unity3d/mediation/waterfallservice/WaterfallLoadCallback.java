package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

public class WaterfallLoadCallback extends WaterfallCallback {
    public final WaterfallService service;
    public final String requestId;
    public final ProtoAdFormat trackingEvent;
    public final LineItem lineItem;
    public final String placement;
    public final long startTime;
    public final TrackingEvents.EventData trackingInfo;

    public WaterfallLoadCallback(WaterfallService service, long milliTimeout, String requestId, ProtoAdFormat trackingEvent, LineItem lineItem, String placement, long startTime, TrackingEvents.EventData trackingInfo) {
        super(milliTimeout);
        this.service = service;
        this.requestId = requestId;
        this.trackingEvent = trackingEvent;
        this.lineItem = lineItem;
        this.placement = placement;
        this.startTime = startTime;
        this.trackingInfo = trackingInfo;
    }

    @Override
    public void onLoadFailed(AdError adError, String failureReason) {
        MediationLogger.info(adError + ": " + failureReason);
        this.latch.countDown();
        this.service.tracker.trackAdapterLoadFailed(this.requestId, this.trackingEvent, lineItem.name, this.placement, lineItem.adapterType, adError, failureReason, this.startTime, this.trackingInfo);
    }
}
