/*
 * Relays one interstitial show's adapter events to the app listener and the trackers. Each event
 * posts the matching listener call to the activity's UI thread and records a session event with
 * attempt 1. A close or a show failure first returns the ad to UNLOADED. Impressions are published
 * either with the filled impression data or with null, depending on a flag fixed at construction.
 */
package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapterShowListener;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.TrackingEvents;
import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

import java.util.Date;
import java.util.UUID;

public class InterstitialShowCallback implements InterstitialAdapterShowListener {
    public final InterstitialAd interstitialAd;
    public final IInterstitialAdShowListener showListener;
    public final AdEventTracker tracker;
    public final TrackingEvents trackingSink;
    public final String lineItemId;
    public final AdFormat adapterNetwork;
    public final String adUnitId;
    public final ImpressionData.Builder impressionData;
    /**
     * Chooses whether onImpression publishes the filled impression data or null.
     */
    public final boolean reportImpression;
    public final TrackingIdentifiers trackingIdentifiers;
    public final String requestId;
    public final Enums.UsageType usageType;
    public final Activity activity;

    /**
     * Every value is stored as given, so the same line item and identifiers describe every event
     * from this show.
     */
    public InterstitialShowCallback(
        InterstitialAd interstitialAd,
        IInterstitialAdShowListener showListener,
        AdEventTracker tracker,
        TrackingEvents trackingSink,
        String lineItemId,
        AdFormat adapterNetwork,
        String adUnitId,
        ImpressionData.Builder impressionData,
        TrackingIdentifiers trackingIdentifiers,
        boolean reportImpression,
        String requestId,
        Enums.UsageType usageType,
        Activity activity,
        int attempt
    ) {
        this.interstitialAd = interstitialAd;
        this.showListener = showListener;
        this.tracker = tracker;
        this.trackingSink = trackingSink;
        this.lineItemId = lineItemId;
        this.adapterNetwork = adapterNetwork;
        this.adUnitId = adUnitId;
        this.impressionData = impressionData;
        this.reportImpression = reportImpression;
        this.trackingIdentifiers = trackingIdentifiers;
        this.requestId = requestId;
        this.usageType = usageType;
        this.activity = activity;
    }

    /**
     * Builds the impression on the UI thread from the shared builder, after onImpression has
     * filled in its id and timestamp.
     */
    private void reportImpressionWithData() {
        ImpressionEventPublisher.publish(adUnitId, impressionData.build());
    }

    private void notifyClicked() {
        showListener.onInterstitialClicked(interstitialAd);
    }

    private void reportImpressionWithoutData() {
        ImpressionEventPublisher.publish(adUnitId, null);
    }

    private void notifyShown() {
        showListener.onInterstitialShowed(interstitialAd);
    }

    private void notifyClosed() {
        showListener.onInterstitialClosed(interstitialAd);
    }

    private void notifyShowFailed(ShowError2 error, String message) {
        showListener.onInterstitialFailedShow(interstitialAd, ShowError.asShowError(error), message);
    }

    /**
     * The state is reset to UNLOADED before the listener runs, so the app's close handler already
     * sees the ad as unloaded.
     */
    @Override
    public void onClosed() {
        this.interstitialAd.adState.setState(AdState.UNLOADED);
        activity.runOnUiThread(this::notifyClosed);
        tracker.onAdClosed(lineItemId, adapterNetwork, trackingIdentifiers, adUnitId, requestId, usageType, 1);
    }

    /**
     * Only the app notification is posted to the UI thread; tracking runs on the thread that
     * delivered the adapter event.
     */
    @Override
    public void onShowed() {
        activity.runOnUiThread(this::notifyShown);
        tracker.onAdStarted(lineItemId, adapterNetwork, trackingIdentifiers, adUnitId, requestId, usageType, 1);
    }

    @Override
    public void onClicked() {
        activity.runOnUiThread(this::notifyClicked);
        tracker.onAdClicked(lineItemId, adapterNetwork, trackingIdentifiers, adUnitId, requestId, usageType, 1);
    }

    @Override
    public void onImpression() {
        // With reporting on, each impression gets a new random id and a millisecond timestamp
        // stored as text, both written before the publish is posted.
        if (reportImpression) {
            // Generate impression ID
            String eventId = UUID.randomUUID().toString();
            impressionData.impressionId = eventId;

            // Generate a rough timestamp
            final long timestamp = new Date().getTime();
            impressionData.timestamp = String.valueOf(timestamp);
            activity.runOnUiThread(this::reportImpressionWithData);
        } else {
            // With reporting off, the publisher still receives an event, but with null data.
            activity.runOnUiThread(this::reportImpressionWithoutData);
        }
        // The session event is recorded whether or not impression data was published.
        tracker.onAdShown(lineItemId, adapterNetwork, trackingIdentifiers, adUnitId, requestId, usageType, 1);
    }

    @Override
    public void onShowFailed(@NonNull ShowError2 error, @NonNull String message) {
        // Resets the state to UNLOADED, gives the app the error converted by
        // ShowError.asShowError, and tracks the adapter-level error unchanged.
        this.interstitialAd.adState.setState(AdState.UNLOADED);
        activity.runOnUiThread(() -> notifyShowFailed(error, message));
        trackingSink.trackAdapterShowFailed(ProtoAdFormat.AD_UNIT_FORMAT_INTERSTITIAL,
            adUnitId,
            trackingIdentifiers.getInstanceId(),
            lineItemId,
            adapterNetwork,
            usageType,
            error,
            message
        );
    }
}
