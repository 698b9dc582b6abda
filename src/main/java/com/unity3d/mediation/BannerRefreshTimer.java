/*
 * Runs a reload action after a delay that counts down only while the activity is resumed. schedule
 * records the delay and its start time, and posts the action on a dedicated handler thread if the
 * activity is resumed. A pause keeps the unspent remainder and clears the pending post, and a
 * resume reschedules with that remainder.
 */
package com.unity3d.mediation;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public class BannerRefreshTimer {

    public final ActivityStateTracker lifecycle;
    public final Runnable action;
    public final AtomicLong resumedAt = new AtomicLong(-1L);
    /**
     * -1 means nothing has been scheduled yet; a resume with -1 posts nothing, since schedule
     * requires delay >= 0.
     */
    public final AtomicLong delayMillis = new AtomicLong(-1L);
    public final ReloadHandlerThread reloadHandler;
    public final ActivityStateTracker.StateListener lifecycleListener;


    public BannerRefreshTimer(ActivityStateTracker lifecycle, Runnable action) {
        this.lifecycleListener = createLifecycleListener();
        this.action = action;
        this.lifecycle = lifecycle;
        this.lifecycle.addListener(lifecycleListener);
        reloadHandler = new ReloadHandlerThread();
    }

    public final ActivityStateTracker.StateListener createLifecycleListener() {
        return state -> {
            if (state == ActivityStateTracker.ActivityState.RESUMED) {
                resumedAt.set(SystemClock.elapsedRealtime());
                // Example: schedule(30000) at t=0 and a pause at t=10000 leave 20000, so this
                // resume posts the action 20000 ms later.
                schedule(delayMillis.get());
            } else if (state == ActivityStateTracker.ActivityState.PAUSED) {
                // Keep only the part of the delay that has not elapsed yet.
                delayMillis.set(delayMillis.get() - (SystemClock.elapsedRealtime() - resumedAt.get()));
                // Removes the pending post so the action cannot fire while paused.
                if (reloadHandler.handler.hasMessages(0)) {
                    reloadHandler.handler.removeCallbacksAndMessages(null);
                }
            }
        };
    }

    public synchronized void schedule(long delay) {
        resumedAt.set(SystemClock.elapsedRealtime());
        delayMillis.set(delay);
        // When not resumed, only the delay is stored for the next resume; a negative remainder,
        // left by a pause after the delay ran out, posts nothing.
        if (lifecycle.state.get() == ActivityStateTracker.ActivityState.RESUMED && delay >= 0) {
            // Clearing first keeps at most one pending reload on this handler.
            if (reloadHandler.handler.hasMessages(0)) {
                reloadHandler.handler.removeCallbacksAndMessages(null);
            }

            reloadHandler.handler.postDelayed(action, delay);
        }
    }
}
