/*
 * Registers itself with the application on construction and tracks the last resumed activity,
 * which it hands out as the current activity. It forgets that activity only when that same
 * activity is destroyed, and ignores every other lifecycle event.
 */
package com.unity3d.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Follows the app's activities and remembers the one last resumed.
 */
public class ApplicationStateMonitor implements AdapterManager, Application.ActivityLifecycleCallbacks {
    /**
     * Volatile because lifecycle callbacks write it while other threads may read it through
     * getCurrentActivity. It is null before the first resume and after that activity is destroyed.
     */
    @Nullable
    public volatile Activity currentActivity;

    public ApplicationStateMonitor(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Compared by identity, so destroying an older activity after a newer one resumed leaves
        // the newer one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
