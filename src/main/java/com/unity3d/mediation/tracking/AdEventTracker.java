/*
 * Receives ad and waterfall lifecycle events for tracking, plus calls that control the tracker
 * itself. Per-ad events share one signature that identifies the line item, the AdFormat, the
 * TrackingIdentifiers, the ad unit, the request, the usage type and an int value. Waterfall events
 * drop the line item, format and usage type, and the load, show and configuration calls carry only
 * ad unit and request ids. clearAll, stop and flush take no arguments and act on the tracker as a
 * whole.
 */
package com.unity3d.mediation.tracking;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;

public interface AdEventTracker {

    /**
     * The AdFormat parameter is named adNetwork here and in every other per-ad event, so pass the
     * format the ad was served through.
     */
    void onAdStarted(String lineItemId,
                     AdFormat adNetwork,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitId,
                     String requestId,
                     Enums.UsageType usageType,
                     int value);

    void onAdCompleted(String lineItemId,
                       AdFormat adNetwork,
                       TrackingIdentifiers trackingIdentifiers,
                       String adUnitId,
                       String requestId,
                       Enums.UsageType usageType,
                       int value);

    void onAdSkipped(String lineItemId,
                     AdFormat adNetwork,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitId,
                     String requestId,
                     Enums.UsageType usageType,
                     int value);

    /**
     * Shown, clicked, skipped, completed and closed share the exact parameter list of onAdStarted,
     * so one call site can dispatch to any of them with the same arguments.
     */
    void onAdShown(String lineItemId,
                   AdFormat adNetwork,
                   TrackingIdentifiers trackingIdentifiers,
                   String adUnitId,
                   String requestId,
                   Enums.UsageType usageType,
                   int value);

    void onAdLoaded(String lineItemId,
                    AdFormat adNetwork,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitId,
                    String requestId,
                    Enums.UsageType usageType,
                    int value);

    void onAdFailed(String lineItemId,
                    AdFormat adNetwork,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitId,
                    String requestId,
                    Enums.UsageType usageType,
                    int value);

    void onAdClosed(String lineItemId,
                    AdFormat adNetwork,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitId,
                    String requestId,
                    Enums.UsageType usageType,
                    int value);

    void onAdClicked(String lineItemId,
                     AdFormat adNetwork,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitId,
                     String requestId,
                     Enums.UsageType usageType,
                     int value);

    /**
     * Waterfall-level events take no line item, so they describe the request as a whole rather
     * than a single network attempt.
     */
    void onWaterfallLoadStarted(TrackingIdentifiers trackingIdentifiers,
                     String adUnitId,
                     String requestId,
                     int value);

    void onWaterfallProgress(TrackingIdentifiers trackingIdentifiers,
                        String adUnitId,
                        String requestId,
                        int value);

    /**
     * These calls carry no TrackingIdentifiers, so they can be reported before a configuration
     * response is available.
     */
    void onLoadCalled(String adUnitId,
                      String requestId);

    void onShowCalled(String adUnitId,
                         String requestId);

    void onConfigurationFailed(String adUnitId,
                       String requestId);

    /**
     * These three take no identifiers and act on the tracker itself rather than on any one ad unit
     * or request.
     */
    void clearAll();

    void stop();

    void flush();

    /**
     * Requested, received and failed configuration events all carry only the ad unit and request
     * ids.
     */
    void onConfigurationReceived(String adUnitId,
                      String requestId);

    void onConfigurationRequested(String adUnitId,
                   String requestId);
}
