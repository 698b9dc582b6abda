/*
 * Tests InterstitialAd from load to show to close. Callbacks are recorded as strings in calls, and
 * impressions come through ImpressionEventPublisher. The second test loads an ad unit whose
 * waterfall skips a line item that has no adapter and one that times out. It checks the
 * load-failure diagnostics and the depth at which the load succeeded.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class InterstitialTest extends SdkTest {

    /**
     * The kind of each tracking event the service has received, in arrival order.
     */
    List<String> trackingKinds() {
        return service.trackingEvents.stream().map(DiagnosticEvents.TrackingEvent::getKind).collect(Collectors.toList());
    }

    @Test
    public void loadsAndShows() {
        initialize("example-game");
        InterstitialAd ad = new InterstitialAd(activity, "interstitial");
        ad.load(loadListener("interstitial"));
        await(() -> calls.contains("interstitial loaded"));
        // The impression listener is subscribed only for this show. The finally block removes it
        // even when the show or the await fails, so it never stays registered for later tests.
        IImpressionListener impressions = (adUnitId, data) -> calls.add("impression " + adUnitId + " " + data);
        ImpressionEventPublisher.subscribe(impressions);
        try {
            ad.show(new IInterstitialAdShowListener() {
                @Override
                public void onInterstitialShowed(InterstitialAd interstitialAd) {
                    calls.add("showed");
                }

                @Override
                public void onInterstitialClicked(InterstitialAd interstitialAd) {
                    calls.add("clicked");
                }

                @Override
                public void onInterstitialClosed(InterstitialAd interstitialAd) {
                    calls.add("closed");
                }

                @Override
                public void onInterstitialFailedShow(InterstitialAd interstitialAd, ShowError error, String message) {
                    calls.add("show failed " + error);
                }
            });
            await(() -> lastCall().equals("closed"));
        } finally {
            ImpressionEventPublisher.unsubscribe(impressions);
        }
        // The impression comes after "showed" and before "closed", and its data prints as null for
        // this ad unit. Once closed, the ad is UNLOADED and must be loaded again before another
        // show.
        assertEquals(List.of("initialized", "interstitial loaded", "showed", "impression interstitial null", "closed"), calls);
        assertEquals(AdState.UNLOADED, ad.getAdState());
        // Tracking events reach the service asynchronously, so they are awaited. An interstitial
        // sends no AD_COMPLETED, and this run sends no AD_FAILED.
        await(() -> trackingKinds().containsAll(List.of("AD_LOADED", "AD_STARTED", "AD_SHOWN", "AD_CLOSED")));
        assertFalse(trackingKinds().contains("AD_FAILED"));
        assertFalse(trackingKinds().contains("AD_COMPLETED"));
    }

    @Test
    public void skipsLineItemsWithoutAdapterOrThatTimeOut() {
        initialize("example-game");
        new InterstitialAd(activity, "skipping").load(loadListener("skipping"));
        await(() -> calls.contains("skipping loaded"));
        // Both skipped line items must report a load failure. Their line item ids are sorted so
        // that the check does not depend on the order in which the failures arrive.
        await(() -> service.diagnostics.stream().filter(event -> event.getEventType().name().equals("EVENT_TYPE_ADAPTER_LOAD_FAILED")).count() == 2);
        assertEquals(List.of("ADAPTER_LOAD_ERROR_ADAPTER_NOT_FOUND vungle-interstitial", "ADAPTER_LOAD_ERROR_WATERFALL_LOAD_TIMEOUT admob-slow"),
                service.diagnostics.stream()
                        .filter(event -> event.getEventType().name().equals("EVENT_TYPE_ADAPTER_LOAD_FAILED"))
                        .map(event -> event.getStringTagsOrThrow("ERROR_TYPE") + " " + event.getStringTagsOrThrow("LINE_ITEM_ID"))
                        .sorted()
                        .collect(Collectors.toList()));
        // Depth 3: the ad loaded from the third line item, after the two skipped ones.
        assertEquals(3, diagnostic("EVENT_TYPE_WATERFALL_LOADED_DEPTH").getIntTagsOrThrow("WATERFALL_LOADED_DEPTH"));
    }
}
