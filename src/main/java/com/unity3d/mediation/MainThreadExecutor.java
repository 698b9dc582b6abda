/*
 * Runs posted tasks on Android's main thread through a Handler bound to the main Looper, whichever
 * thread posts them.
 */
package com.unity3d.mediation;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor implements MainThreadRunner {
    public final Handler mainHandler;

    public MainThreadExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
