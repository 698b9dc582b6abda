/*
 * Keeps the header bidding adapters registered at initialization and collects their bidding tokens
 * for an ad request. getAdapters asks every stored adapter for a token at once, bounds each fetch
 * by timeoutMillis and waits on a latch for up to that same time. Each callback tracks success or
 * failure with its duration and counts the latch down. The tokens gathered by then become
 * AdNetworkSpec entries for the caller, so slow or failing networks are left out.
 */
package com.unity3d.mediation;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.AdapterCallback;
import com.unity3d.mediation.mediationadapter.errors.AdapterError;
import com.unity3d.mediation.tracking.TrackingEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BidTokenRegistry implements AdapterConfigStore {

    /**
     * Keyed by network name; a later storeAdapter with the same name replaces the earlier adapter.
     */
    public final HashMap<String, AdapterContext> adapters;
    public final TrackingEvents tracker;
    /**
     * Used both as each adapter's fetch timeout and as the overall wait; setTokenFetchTimeout
     * never lowers it below 100 ms.
     */
    public long timeoutMillis = 100L;

    public BidTokenRegistry(@NonNull TrackingEvents tracker) {
        this.adapters = new HashMap<>();
        this.tracker = tracker;
    }

    @Override
    public void storeAdapter(String nameOfAdnetwork, AdapterContext adapter) {
        // Null or empty names are dropped silently.
        if (nameOfAdnetwork == null || nameOfAdnetwork.isEmpty()) {
            return;
        }

        adapters.put(nameOfAdnetwork, adapter);
    }

    @Override
    public ArrayList<AdNetworkSpec> getAdapters(@NonNull final String adUnitId, @NonNull AdType request) {
        ArrayList<AdNetworkSpec> adSpecs = new ArrayList<>();

        // With no registered header bidders, no fetches are made and the list is empty.
        if (adapters.isEmpty()) {
            return adSpecs;
        }

        // Concurrent because callbacks can run on other threads, such as the timeout timer, while
        // this thread reads the map.
        final Map<String, String> tokens = new ConcurrentHashMap<>();
        // One count per adapter; each callback path counts down once for its result.
        CountDownLatch tokenLatch = new CountDownLatch(adapters.size());
        for (Map.Entry<String, AdapterContext> entry : adapters.entrySet()) {
            AdapterContext adapterContext = entry.getValue();

            Enums.AdNetworkName nameOfAdnetwork = adapterContext.getAdNetworkName();
            // Start time per adapter, used for the durations reported in the tracking events.
            long sessionStartTime = SystemClock.elapsedRealtime();
            // Built before the fetch, so the logged initialization state is the one at request
            // time.
            final String loggingPrefix = "Unable to retrieve header bidding token for ad network: " + nameOfAdnetwork + ", adapterVersion: " + AdHelper.getAdapterVersion(nameOfAdnetwork) + ", sdkVersion: " + AdHelper.getAdNetworkSdkVersion(nameOfAdnetwork) + ", adapterInitializationState: " + adapterContext.getInitializationState().name() + ", due to:";

            AdapterCallback callback = new AdapterCallback() {
                @Override
                public void onInitialized(@Nullable String token) {
                    // A null or empty token counts as a NO_TOKEN failure and is not added.
                    if (token == null || token.isEmpty()) {
                        String message = loggingPrefix + " null or missing token returned by the ad network.";
                        MediationLogger.info(message);
                        tracker.trackHeaderBiddingTokenFailed(
                                adUnitId,
                                AdHelper.toAdapterType(nameOfAdnetwork), adapterContext.getInitializationState(),
                                AdapterError.NO_TOKEN,
                                message,
                                AdHelper.elapsedSince(sessionStartTime)
                        );

                    } else {
                        // Stored under the registry key so the spec-building loop can look the
                        // adapter up again.
                        tokens.put(entry.getKey(), token);
                        tracker.trackHeaderBiddingTokenSuccess(
                                adUnitId,
                                AdHelper.toAdapterType(nameOfAdnetwork),
                                AdHelper.elapsedSince(sessionStartTime),
                                adapterContext.getInitializationState()
                        );
                    }
                    tokenLatch.countDown();
                }

                @Override
                public void onInitFailed(@Nullable AdapterError adapterError, @Nullable String errorMessage) {
                    long duration = AdHelper.elapsedSince(sessionStartTime);
                    String message = loggingPrefix + " " + errorMessage + " Whole token fetch operation took " + duration + " ms.";
                    tracker.trackHeaderBiddingTokenFailed(adUnitId, AdHelper.toAdapterType(entry.getValue().getAdNetworkName()), adapterContext.getInitializationState(), adapterError, message, duration);
                    tokenLatch.countDown();
                }
            };

            adapterContext.fetchToken(callback, request, timeoutMillis);
        }

        try {
            // Example with the default 100 ms: two adapters answering in 40 ms and one silent
            // adapter give at most two specs, returned after about 100 ms.
            tokenLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and continues with whatever tokens have arrived.
            Thread.currentThread().interrupt();
        }

        // A token that arrives after the wait may or may not be included, depending on when this
        // iteration reaches it.
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            AdapterContext adapterContext = adapters.get(entry.getKey());
            adSpecs.add(new AdNetworkSpec(adapterContext.getAdNetworkName(), tokens.get(entry.getKey()), adapterContext.getInitParameters(), AdHelper.getAdapterVersion(adapterContext.getAdNetworkName()), AdHelper.getAdNetworkSdkVersion(adapterContext.getAdNetworkName())));
        }

        return adSpecs;
    }

    @Override
    public void setTokenFetchTimeout(long timeoutMillis) {
        // Values under 100 ms are ignored: 50 keeps the current value, while 250 replaces it.
        if (timeoutMillis < 100L) {
            return;
        }
        this.timeoutMillis = timeoutMillis;
    }
}
