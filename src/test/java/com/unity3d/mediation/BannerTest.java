package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.mediation.errors.LoadError;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class BannerTest extends SdkTest {

    BannerAdView banner(String adUnitId) {
        initialize("example-game");
        BannerAdView view = new BannerAdView(activity, adUnitId, new BannerAdViewSize(320, 50));
        activity.setContentView(view);
        view.setListener(new IBannerAdViewListener() {
            @Override
            public void onBannerAdViewLoaded(BannerAdView bannerAdView) {
                calls.add("loaded");
            }

            @Override
            public void onBannerAdViewRefreshed(BannerAdView bannerAdView, LoadError error, String message) {
                calls.add("refreshed " + error);
            }

            @Override
            public void onBannerAdViewFailedLoad(BannerAdView bannerAdView, LoadError error, String message) {
                calls.add("failed " + error);
            }

            @Override
            public void onBannerAdViewClicked(BannerAdView bannerAdView) {
                calls.add("clicked");
            }
        });
        view.load();
        return view;
    }

    // Moves the clock on by more than the ad unit's refresh interval of 2 s.
    static void idleSeconds(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(10);
        }
    }

    @Test
    public void refreshesWhileResumedReportsClicksAndStopsWhenDestroyed() {
        BannerAdView view = banner("banner");
        await(() -> calls.contains("loaded"));
        assertEquals(1, view.getChildCount());

        controller.pause();
        idleSeconds(4);
        assertEquals(List.of("initialized", "loaded"), calls);
        controller.resume();
        await(() -> calls.contains("refreshed null"));

        view.getChildAt(view.getChildCount() - 1).performClick();
        await(() -> calls.contains("clicked"));

        view.destroy();
        idleSeconds(4);
        assertEquals(1, Collections.frequency(calls, "refreshed null"));
        assertEquals(0, view.getChildCount());
        assertEquals("unity-banner", diagnostic("EVENT_TYPE_BANNER_ADAPTER_DESTROYED").getStringTagsOrThrow("LINE_ITEM_ID"));
    }

    @Test
    public void noFillFailsTheLoad() {
        banner("no-fill-banner");
        await(() -> calls.size() == 2);
        assertEquals("failed NO_FILL", lastCall());
    }
}
