/*
 * Tests RewardedAd: loading the waterfall with a bid token, showing with impressions, rewards and
 * server-to-server redemption, load limits and load conflicts, show failures, and a bid token
 * fetch that times out. loaded() initializes the SDK and waits for a successful load.
 * showListener() records every show callback, including the reward amount and type. Most failures
 * are asserted right after the call, with no await, so they must be reported synchronously.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.AdapterCallback;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapterShowListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedLoadCallback;
import com.unity3d.mediation.mediationadapter.errors.AdapterError;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RewardedTest extends SdkTest {

    IRewardedAdShowListener showListener() {
        return new IRewardedAdShowListener() {
            @Override
            public void onRewardedShowed(RewardedAd ad) {
                calls.add("showed");
            }

            @Override
            public void onRewardedClicked(RewardedAd ad) {
                calls.add("clicked");
            }

            @Override
            public void onRewardedClosed(RewardedAd ad) {
                calls.add("closed");
            }

            @Override
            public void onRewardedFailedShow(RewardedAd ad, ShowError error, String message) {
                calls.add("show failed " + error);
            }

            @Override
            public void onUserRewarded(RewardedAd ad, IReward reward) {
                calls.add("rewarded " + reward.getAmount() + " " + reward.getType());
            }
        };
    }

    RewardedAd loaded(String adUnitId) {
        initialize("example-game");
        RewardedAd ad = new RewardedAd(activity, adUnitId);
        ad.load(loadListener(adUnitId));
        // Waits for this ad unit's load result, so the returned ad is LOADED.
        await(() -> calls.contains(adUnitId + " loaded"));
        return ad;
    }

    @Test
    public void loadsTheWaterfallInOrderWithTheBidToken() {
        RewardedAd ad = loaded("rewarded");
        Sdk.ConfigurationRequest request = service.waterfallRequests.get(0);
        // The waterfall request carries exactly one adapter config, holding the UNITY bid token.
        // The admob line item fails first, so the ad loads at depth 2.
        assertEquals(1, request.getAdapterConfigsCount());
        assertEquals("unity-bid-rewarded", request.getAdapterConfigs(0).getToken());
        assertEquals("admob-rewarded", diagnostic("EVENT_TYPE_ADAPTER_LOAD_FAILED").getStringTagsOrThrow("LINE_ITEM_ID"));
        assertEquals(2, diagnostic("EVENT_TYPE_WATERFALL_LOADED_DEPTH").getIntTagsOrThrow("WATERFALL_LOADED_DEPTH"));
        assertEquals(AdState.LOADED, ad.getAdState());
    }

    @Test
    public void showsImpressionAndRewardAndRedeemsServerToServer() {
        RewardedAd ad = loaded("rewarded");
        // Flattens the impression data into one string, so the order of callbacks and the data's
        // values are checked in a single list comparison.
        IImpressionListener impressions = (adUnitId, data) -> calls.add("impression " + adUnitId + " "
                + data.getLineItemId() + " " + data.getRevenueInMicros() + " " + data.getCurrency() + " " + data.getAdUnitName());
        ImpressionEventPublisher.subscribe(impressions);
        RewardedAdShowOptions options = new RewardedAdShowOptions();
        // The user id and custom data set here must arrive in the redeem request, together with
        // the line item and ad network that served the ad.
        options.setS2SRedeemData(new RewardedAdShowOptions.S2SRedeemData("player-42", "level=3"));
        try {
            ad.show(showListener(), options);
            await(() -> lastCall().equals("closed"));
        } finally {
            ImpressionEventPublisher.unsubscribe(impressions);
        }
        // The order is showed, impression, reward, closed. The impression reports 21000 micros in
        // USD, and the reward is 25 coins.
        assertEquals(List.of("initialized", "rewarded loaded", "showed",
                "impression rewarded unity-rewarded 21000 USD Rewarded video", "rewarded 25 coins", "closed"), calls);
        assertEquals(AdState.UNLOADED, ad.getAdState());
        await(() -> service.redeemRequests.size() == 1);
        DiagnosticEvents.S2SRedeemRequest redeem = service.redeemRequests.get(0);
        assertEquals(List.of("player-42", "level=3", "unity-rewarded", "UNITY"),
                List.of(redeem.getUserId(), redeem.getCustomData(), redeem.getLineItemId(), redeem.getAdNetwork()));
    }

    @Test
    public void noFillReachesTheAppAndLoadsPastTheConfiguredMaximumAreRefused() {
        initialize("example-game");
        RewardedAd ad = new RewardedAd(activity, "no-fill");
        ad.load(loadListener("first"));
        await(() -> calls.size() == 2);
        // Each load waits for its NO_FILL result first, so the next load does not collide with one
        // still running.
        ad.load(loadListener("second"));
        await(() -> calls.size() == 3);
        // The third load on the same ad fails at once with TOO_MANY_LOAD_REQUESTS, since the
        // assert follows without an await.
        ad.load(loadListener("third"));
        assertEquals(List.of("initialized", "first failed NO_FILL", "second failed NO_FILL",
                "third failed TOO_MANY_LOAD_REQUESTS"), calls);
    }

    @Test
    public void loadWhileLoadingAndUnknownAdUnitFail() {
        initialize("example-game");
        RewardedAd ad = new RewardedAd(activity, "nothing");
        ad.load(loadListener("first"));
        // The second load, made while the first is still running, fails at once with
        // AD_UNIT_LOADING. That is why it comes before the first load's NETWORK_ERROR.
        ad.load(loadListener("second"));
        await(() -> calls.size() == 3);
        assertEquals(List.of("initialized", "second failed AD_UNIT_LOADING", "first failed NETWORK_ERROR"), calls);
    }

    @Test
    public void showFailsBeforeLoadAndWhenTheAdapterFails() {
        initialize("example-game");
        RewardedAd ad = new RewardedAd(activity, "show-fails");
        // Showing before any load fails synchronously with AD_NOT_LOADED.
        ad.show(showListener());
        assertEquals("show failed AD_NOT_LOADED", lastCall());
        ad.load(loadListener("show-fails"));
        await(() -> lastCall().equals("show-fails loaded"));
        ad.show(showListener());
        // An adapter that reports a failed show gives UNKNOWN to the app and returns the ad to
        // UNLOADED, so it must be loaded again.
        await(() -> lastCall().startsWith("show failed UNKNOWN"));
        assertEquals(AdState.UNLOADED, ad.getAdState());

        // An adapter whose show throws.
        ad.load(loadListener("again"));
        await(() -> lastCall().equals("again loaded"));
        // Replaces the loaded adapter ad through adRef with one whose show throws. The exception
        // becomes a synchronous UNKNOWN show failure, and the state still goes to UNLOADED.
        ad.adRef.set(new com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd() {
            @Override
            public void load(RewardedLoadCallback listener) {
            }

            @Override
            public void show(Activity activity, RewardedAdapterShowListener showParameters) {
                throw new IllegalStateException("the adapter broke");
            }

            @Override
            public String getAdSourceInstance() {
                return "";
            }
        });
        ad.show(showListener());
        assertEquals("show failed UNKNOWN", lastCall());
        assertEquals(AdState.UNLOADED, ad.getAdState());
    }

    @Test
    public void aTokenThatDoesNotComeInTimeFailsAndItsTimerEnds() throws Exception {
        // Wraps the UNITY init adapter directly, so the token fetch runs outside the SDK's
        // initialization.
        AdapterWrapper unity = new AdapterWrapper(new AndroidContextProvider(activity),
                MediationAdaptersManager.INSTANCE.getInitializationAdapterForAdNetwork(AdFormat.UNITY), AdFormat.UNITY);
        // A snapshot of the live threads, so the timer thread that fetchToken starts can be found.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CompletableFuture<AdapterError> failure = new CompletableFuture<>();
        // The main looper is not idled, so the adapter's token never comes.
        unity.fetchToken(new AdapterCallback() {
            @Override
            public void onInitialized(String token) {
                failure.completeExceptionally(new AssertionError("a token came: " + token));
            }

            @Override
            public void onInitFailed(AdapterError error, String description) {
                failure.complete(error);
            }
        }, AdType.REWARDED, 50);
        // Taken right after fetchToken: exactly one new thread named "Timer-…" must exist, the
        // default name of a java.util.Timer thread.
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertEquals(AdapterError.AD_NETWORK_TIMED_OUT, failure.get(5, TimeUnit.SECONDS));
        assertEquals(1, timers.size());
        timers.get(0).join(5000);
        // After the failure, the timer's thread ends within 5 seconds, so a fetch that times out
        // does not leave a thread running.
        assertFalse(timers.get(0).isAlive());
    }
}
