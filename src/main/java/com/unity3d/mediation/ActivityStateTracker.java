package com.unity3d.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that provides the lifecycle state of an activity.
 */
public class ActivityStateTracker {

    // The application's activity that wants to track its state.
    public final Activity activity;
    // The lifecycle callbacks that receive events of the activity's state.
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    // The current state of the tracked activity.
    public final AtomicReference<ActivityState> state;
    // The list of listeners attached to the activity.
    public final List<StateListener> listeners;

    // Holds the state of an activity.
    public enum ActivityState {
        RESUMED,
        PAUSED,
        DESTROYED,
        UNKNOWN,
    }

    // Listener that's notified of changes to the activity state.
    public interface StateListener {
        void onStateChanged(@NonNull ActivityState state);
    }

    // Starts an ActivityStateTracker for a specific activity.
    public ActivityStateTracker(@NonNull AdapterManager activityProvider, @NonNull Activity activity) {
        this.activity = activity;
        // Starts as RESUMED only if the provider already reports this activity as current.
        // Registering callbacks does not replay past events, so otherwise the state stays UNKNOWN
        // until the next resume, pause or destroy.
        this.state = new AtomicReference<>(
                activityProvider.getCurrentActivity() == activity ?
                        ActivityState.RESUMED :
                        ActivityState.UNKNOWN
        );
        // notifyListeners locks this same list while it iterates. An add from another thread
        // therefore waits instead of changing the list mid-loop.
        this.listeners = Collections.synchronizedList(new ArrayList<>());
        this.lifecycleCallbacks = createLifecycleCallbacks();

        // Attach tracker to application lifecycle.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    // Create the activity lifecycle callbacks
    public final Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // noop
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // noop
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // The callbacks are registered on the whole Application, so every activity's
                // events arrive here. The identity check keeps only the tracked instance.
                if (ActivityStateTracker.this.activity == activity) {
                    state.set(ActivityState.RESUMED);
                    notifyListeners(ActivityStateTracker.this);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (ActivityStateTracker.this.activity == activity) {
                    state.set(ActivityState.PAUSED);
                    notifyListeners(ActivityStateTracker.this);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // noop
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                // noop
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Listeners hear DESTROYED before the callbacks unregister. No event for this
                // activity is delivered after that.
                if (ActivityStateTracker.this.activity == activity) {
                    state.set(ActivityState.DESTROYED);
                    notifyListeners(ActivityStateTracker.this);
                    // A destroyed activity has no more states to track.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
    }

    // Adds a listener if it doesn't already exist.
    public void addListener(@NonNull StateListener listener) {
        // Duplicates are judged by equals, so a listener added twice is still notified once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Notifies all listeners that the state has changed.
     */
    public static void notifyListeners(ActivityStateTracker tracker) {
        synchronized (tracker.listeners) {
            for (StateListener listener : tracker.listeners) {
                listener.onStateChanged(tracker.state.get());
            }
        }
    }
}
