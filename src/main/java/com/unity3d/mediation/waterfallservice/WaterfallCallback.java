/*
 * Carries one line item's load result to a thread waiting on latch, which counts down once on
 * either outcome.
 */
package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.mediationadapter.errors.AdError;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the result of one line item's load; the waterfall waits on {@link #latch}.
 */
public abstract class WaterfallCallback {
    public final CountDownLatch latch = new CountDownLatch(1);
    public final long timeoutMillis;
    public volatile boolean loaded;
    public volatile Object loadedAd;

    public WaterfallCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void onSuccess(Object ad) {
        // The ad and flag are written before countDown, so a waiter released by the latch sees
        // both.
        loadedAd = ad;
        loaded = true;
        latch.countDown();
    }

    public void onLoadFailed(AdError adError, String failureReason) {
        latch.countDown();
    }
}
