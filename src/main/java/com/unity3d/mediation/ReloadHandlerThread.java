/*
 * Owns a dedicated started thread with its own Looper; BannerRefreshTimer posts reload actions to
 * this handler, off the main thread.
 */
package com.unity3d.mediation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ReloadHandlerThread {
    public final Handler handler;

    public final HandlerThread thread = new HandlerThread("unity-mediation-banner-reload-handler-thread");
    public final Looper looper;

    public ReloadHandlerThread() {
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
    }
}
