/*
 * Turns ad, waterfall, load and configuration callbacks into serialized protobuf tracking events
 * and posts them asynchronously to the tracking endpoint. Every callback funnels into the long
 * sendAdEvent overload, which builds the event once and hands its bytes to send, whose HTTP
 * callbacks route any failure to onSendFailed. The pending list is the state shared by
 * onSendFailed, the scheduled retry tasks, flush and clearAll. Whichever of them removes an event
 * from that list first decides its fate, so a flushed or cleared event leaves its scheduled retry
 * with nothing to do.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.ServiceEndpoints;
import com.unity3d.mediation.ServiceKinds;
import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.deviceinfo.DeviceInfo;
import com.unity3d.mediation.gameinfo.GameInfo;
import com.unity3d.mediation.instantiationservice.SdkContext;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.retrymanager.RetryManager;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Sends one {@code TrackingEvent} to the tracking service for each ad event.
 * A failed send waits in {@link #pendingEvents} and is sent again after {@link #retryDelayMillis},
 * up to the {@link RetryManager}'s maximum; then the failure is reported through
 * {@link TrackingEvents#trackTrackingServiceHttpError}.
 */
public class AdEventTrackerImpl implements AdEventTracker {
    /**
     * Path appended to the tracking endpoint in getTrackingUrl.
     */
    public static final String TRACKING_PATH = "/v1/tracking";

    /**
     * Cast to ServiceEndpoints in getTrackingUrl, which reads the tracking endpoint again on every
     * send, retries included.
     */
    @NonNull
    public final ServiceKinds serviceKinds;
    @NonNull
    public final SdkContext sdkContext;
    /**
     * Used only through a cast to HttpTracker for sendAsync, whose callbacks drive success logging
     * and the retry path.
     */
    @NonNull
    public final HttpCallbacks httpClient;
    /**
     * Receives the single error report for an event whose retries are used up.
     */
    @NonNull
    public final TrackingEvents trackingEvents;
    /**
     * Supplies the SDK version stamped on each event.
     */
    @NonNull
    public final DeviceInfo deviceInfo;
    /**
     * Supplies the game id and, when present, the installation id.
     */
    @NonNull
    public final GameInfo gameInfo;
    /**
     * Its maximum is read at each failure, so a new value from the SDK configuration also applies
     * to events already waiting.
     */
    @NonNull
    public final RetryManager retryManager;

    /**
     * Events whose last send failed, waiting to be sent again.
     */
    @NonNull
    public final List<PendingEvent> pendingEvents = new ArrayList<>();

    /**
     * Runs the delayed resends; stop does not shut it down.
     */
    @NonNull
    public final ScheduledExecutorService retryScheduler;

    /**
     * Fixed wait before each resend, read when the retry is scheduled; it does not grow, so with
     * 1000 ms and a maximum of 3 the last attempt starts about 3 s plus the failed sends'
     * durations after the first failure.
     */
    public long retryDelayMillis = 1000L;

    /**
     * Stores collaborators only; the executor creates its thread on the first scheduled retry.
     */
    public AdEventTrackerImpl(@NonNull ServiceKinds serviceKinds, @NonNull SdkContext sdkContext,
                              @NonNull HttpCallbacks httpClient, @NonNull TrackingEvents trackingEvents,
                              @NonNull DeviceInfo deviceInfo, @NonNull GameInfo gameInfo,
                              @NonNull RetryManager retryManager) {
        this.serviceKinds = serviceKinds;
        this.sdkContext = sdkContext;
        this.httpClient = httpClient;
        this.trackingEvents = trackingEvents;
        this.deviceInfo = deviceInfo;
        this.gameInfo = gameInfo;
        this.retryManager = retryManager;
        // One daemon thread, so pending retries never keep the process alive, and its fixed name
        // marks retry work in stack traces.
        this.retryScheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "unity-mediation-tracking-retry");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void onAdStarted(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                            String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        // The ad callbacks differ only in the kind string; value and usage type pass through
        // unchanged.
        sendAdEvent("AD_STARTED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdCompleted(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                              String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_COMPLETED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdSkipped(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                            String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_SKIPPED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdShown(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                          String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_SHOWN", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdLoaded(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                           String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_LOADED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdFailed(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                           String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_FAILED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdClosed(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                           String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_CLOSED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    @Override
    public void onAdClicked(String lineItemId, AdFormat adNetwork, TrackingIdentifiers trackingIdentifiers,
                            String adUnitId, String requestId, Enums.UsageType usageType, int value) {
        sendAdEvent("AD_CLICKED", lineItemId, adNetwork, trackingIdentifiers, adUnitId, requestId, usageType, value);
    }

    /**
     * A waterfall load started; {@code value} is the load attempt.
     */
    @Override
    public void onWaterfallLoadStarted(TrackingIdentifiers trackingIdentifiers, String adUnitId, String requestId, int value) {
        // Waterfall events carry no line item, ad network or usage type, so those proto fields
        // stay unset.
        sendAdEvent("WATERFALL_LOAD_STARTED", null, null, trackingIdentifiers, adUnitId, requestId, null, value);
    }

    @Override
    public void onWaterfallProgress(TrackingIdentifiers trackingIdentifiers, String adUnitId, String requestId, int value) {
        sendAdEvent("WATERFALL_PROGRESS", null, null, trackingIdentifiers, adUnitId, requestId, null, value);
    }

    @Override
    public void onLoadCalled(String adUnitId, String requestId) {
        // Load, show and configuration callbacks use the short overload, which sends value 0 and
        // no identifiers.
        sendAdEvent("LOAD_CALLED", adUnitId, requestId);
    }

    @Override
    public void onShowCalled(String adUnitId, String requestId) {
        sendAdEvent("SHOW_CALLED", adUnitId, requestId);
    }

    @Override
    public void onConfigurationRequested(String adUnitId, String requestId) {
        sendAdEvent("CONFIGURATION_REQUESTED", adUnitId, requestId);
    }

    @Override
    public void onConfigurationReceived(String adUnitId, String requestId) {
        sendAdEvent("CONFIGURATION_RECEIVED", adUnitId, requestId);
    }

    @Override
    public void onConfigurationFailed(String adUnitId, String requestId) {
        sendAdEvent("CONFIGURATION_FAILED", adUnitId, requestId);
    }

    /**
     * Drops the events waiting to be sent again.
     */
    @Override
    public void clearAll() {
        // Scheduled retries of cleared events then find nothing to remove, so these events are
        // neither resent nor reported.
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }

    /**
     * Sends the events waiting to be sent again now. Later events are sent as usual.
     */
    @Override
    public void stop() {
        // Only flushes: the scheduler keeps running and a flushed send that fails can be queued
        // again.
        flush();
    }

    /**
     * Sends the events waiting to be sent again now.
     */
    @Override
    public void flush() {
        List<PendingEvent> events;
        synchronized (pendingEvents) {
            // Copy and clear under the lock, then send outside it; the scheduled tasks then see
            // these events as gone and cannot send a second copy.
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (PendingEvent event : events) {
            // Each event keeps its retry count, so a flushed event that fails again is queued only
            // while retries remain.
            send(event);
        }
    }

    public void sendAdEvent(@NonNull String kind, @Nullable String adUnitId, @Nullable String requestId) {
        // 0 is the value for events that carry no number.
        sendAdEvent(kind, null, null, null, adUnitId, requestId, null, 0);
    }

    public void sendAdEvent(@NonNull String kind, @Nullable String lineItemId, @Nullable AdFormat adNetwork,
                            @Nullable TrackingIdentifiers trackingIdentifiers, @Nullable String adUnitId,
                            @Nullable String requestId, @Nullable Enums.UsageType usageType, int value) {
        try {
            // Session id, game id, SDK version and timestamp are taken now and frozen into the
            // bytes, so every resend repeats this timestamp.
            DiagnosticEvents.TrackingEvent.Builder builder = DiagnosticEvents.TrackingEvent.newBuilder()
                    .setKind(kind)
                    .setValue(value)
                    .setAppId(gameInfo.getGameId())
                    .setSessionId(sdkContext.service.sessionId)
                    .setSdkVersion(deviceInfo.getSdkVersion())
                    .setTimestamp(AdHelper.currentTimestamp());
            // Optional fields are set only when present, because protobuf-java builder setters
            // throw NullPointerException on null.
            if (adUnitId != null) {
                builder.setAdUnitId(adUnitId);
            }
            if (requestId != null) {
                builder.setLoadRequestId(requestId);
            }
            if (lineItemId != null) {
                builder.setLineItemId(lineItemId);
            }
            if (adNetwork != null) {
                // The network goes in as its enum name, e.g. AdFormat.UNITY becomes "UNITY".
                builder.setAdNetwork(TrackingUtil.getAdPlatform(adNetwork));
            }
            if (usageType != null) {
                // The usage type is stored as its enum constant name.
                builder.setUsageType(usageType.name());
            }
            // All four identifiers are copied together from the same object.
            if (trackingIdentifiers != null) {
                builder.setInstanceId(trackingIdentifiers.getInstanceId())
                        .setWaterfallId(trackingIdentifiers.getWaterfallId())
                        .setAbVariantId(trackingIdentifiers.getAbVariantId())
                        .setMedConfigId(trackingIdentifiers.getMedConfigId());
            }
            String installationId = gameInfo.getInstallationId();
            // The installation id is not declared non-null, so it is checked like the optional
            // arguments.
            if (installationId != null) {
                builder.setInstallationId(installationId);
            }
            // Serialized once here; the same bytes are sent on every retry.
            send(new PendingEvent(builder.build().toByteArray(), kind, adUnitId, requestId));
        } catch (Exception e) {
            // A failure while building or starting the send is only logged; such an event never
            // reaches the retry path.
            MediationLogger.logErrorWithCause("Exception while sending tracking event " + kind + ": ", e);
        }
    }

    @NonNull
    public String getTrackingUrl() {
        String endpoint = ((ServiceEndpoints) serviceKinds).endpointUrls.get(ServiceKinds.ServiceKind.TRACKING);
        // With no tracking endpoint the URL is just "/v1/tracking".
        return (endpoint == null ? "" : endpoint) + TRACKING_PATH;
    }

    public void send(@NonNull PendingEvent event) {
        String url = getTrackingUrl();
        ((HttpTracker) httpClient).sendAsync(event.body, url, new HttpCallbacks.HttpCallback() {
            @Override
            public void onSuccess(@NonNull Response response) {
                // Code and success flag are read before close, since close releases the response.
                int code = response.code();
                boolean successful = response.isSuccessful();
                response.close();
                // Success means a 2xx code; any other, e.g. 503, goes to onSendFailed with the
                // message "http status code 503".
                if (successful) {
                    MediationLogger.debug("Tracking event sent: " + event.kind);
                } else {
                    onSendFailed(event, url, "http status code " + code, code);
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                // Transport failures have no status code, so 0 is passed; String.valueOf turns a
                // null message into "null".
                onSendFailed(event, url, String.valueOf(e.getMessage()), 0);
            }
        });
    }

    /**
     * Queues the event to be sent again, or reports the failure once the retries are used up.
     */
    public void onSendFailed(@NonNull PendingEvent event, @NonNull String url, @NonNull String message, int statusCode) {
        // Checked before incrementing: with a maximum of 3, failures at retries 0, 1 and 2 are
        // retried and the failure at 3 is reported, so an event is sent at most 4 times.
        if (event.retries < retryManager.getMaximumRetries()) {
            event.retries++;
            // Queued before scheduling so flush or clearAll can take the event over during the
            // delay.
            synchronized (pendingEvents) {
                pendingEvents.add(event);
            }
            retryScheduler.schedule(() -> {
                boolean stillPending;
                synchronized (pendingEvents) {
                    // Removal is by identity, as PendingEvent does not override equals; false
                    // means flush or clearAll already took the event, so it must not be sent here.
                    stillPending = pendingEvents.remove(event);
                }
                if (stillPending) {
                    send(event);
                }
            }, retryDelayMillis, TimeUnit.MILLISECONDS);
        } else {
            MediationLogger.debug("Tracking event " + event.kind + " to " + url + " failed: " + message);
            // Null ids are sent as empty strings; the status code is 0 for transport failures.
            trackingEvents.trackTrackingServiceHttpError(
                    event.adUnitId == null ? "" : event.adUnitId,
                    event.requestId == null ? "" : event.requestId,
                    url, message, statusCode);
        }
    }

    /**
     * A serialized tracking event and the number of times it was sent again.
     */
    public static class PendingEvent {
        /**
         * Sent unchanged on every attempt.
         */
        @NonNull
        public final byte[] body;
        @NonNull
        public final String kind;
        /**
         * Kept only for the final error report; null when the event had no ad unit.
         */
        @Nullable
        public final String adUnitId;
        @Nullable
        public final String requestId;
        /**
         * Resends already scheduled; starts at 0 and is compared with the retry maximum in
         * onSendFailed.
         */
        public int retries;

        public PendingEvent(@NonNull byte[] body, @NonNull String kind, @Nullable String adUnitId,
                            @Nullable String requestId) {
            this.body = body;
            this.kind = kind;
            this.adUnitId = adUnitId;
            this.requestId = requestId;
        }
    }
}
