/*
 * Tests BannerAdView through the shared test harness. banner() initializes the SDK, places a
 * 320x50 view in the activity, records each listener callback as a string in calls, and starts a
 * load. Refreshes happen on the main looper, whose clock idleSeconds moves forward. This lets the
 * tests check that refreshes stop while the activity is paused or the view is destroyed, and that
 * failed loads are reported.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.mediation.errors.LoadError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
        // The listener is set before load(), so even a load result that arrives at once is
        // recorded.
        view.load();
        return view;
    }

    // Moves the clock on by more than the ad unit's refresh interval of 2 s.
    static void idleSeconds(int seconds) {
        // The looper moves forward in steps of 100 ms, so idleSeconds(4) runs 40 steps. pause(10)
        // between steps leaves room for work on other threads before the clock moves again.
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

        // Four seconds pass while the activity is paused, yet calls holds only the first load, so
        // no refresh ran. After resume, a refresh with a null error is awaited.
        controller.pause();
        idleSeconds(4);
        assertEquals(List.of("initialized", "loaded"), calls);
        controller.resume();
        await(() -> calls.contains("refreshed null"));

        // The last child is the most recently added view, and its click must reach the listener.
        view.getChildAt(view.getChildCount() - 1).performClick();
        await(() -> calls.contains("clicked"));

        // After destroy, four more seconds bring no second refresh, the view has no children left,
        // and the adapter-destroyed diagnostic names the "unity-banner" line item.
        view.destroy();
        idleSeconds(4);
        assertEquals(1, Collections.frequency(calls, "refreshed null"));
        assertEquals(0, view.getChildCount());
        assertEquals("unity-banner", diagnostic("EVENT_TYPE_BANNER_ADAPTER_DESTROYED").getStringTagsOrThrow("LINE_ITEM_ID"));

        // The destroyed activity is no longer tracked.
        controller.pause().stop().destroy();
        // The view's lifecycle callbacks are no longer in the application's registered list.
        assertFalse(lifecycleCallbacks().contains(view.activityStateTracker.lifecycleCallbacks));
    }

    /**
     * Reads Application's private mActivityLifecycleCallbacks list by reflection. A failed
     * reflective lookup becomes an AssertionError, so the test fails and no checked exception is
     * thrown.
     */
    static List<?> lifecycleCallbacks() {
        try {
            Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true);
            return (List<?>) field.get(RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void noFillOrAViewThatCannotBeAddedFailsTheLoad() {
        BannerAdView view = banner("no-fill-banner");
        // Two calls means "initialized" plus one load result.
        await(() -> calls.size() == 2);
        assertEquals("failed NO_FILL", lastCall());

        // This view already has a parent. Passing it to onViewAttached makes the handler fail the
        // load with UNKNOWN and leave the banner UNLOADED.
        View taken = new View(activity);
        new FrameLayout(activity).addView(taken);
        new BannerAdLoadHandler(view, null, null, null, null, 0, 1, "request").onViewAttached(taken);
        await(() -> calls.size() == 3);
        assertEquals(List.of("initialized", "failed NO_FILL", "failed UNKNOWN"), calls);
        assertEquals(AdState.UNLOADED, view.stateHolder.getState());
    }
}
