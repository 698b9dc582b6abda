package com.unity3d.mediation.retrymanager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds how many times a failed request to the tracking and S2S services is sent again.
 */
public class RetryManager {
    public static final int DEFAULT_MAXIMUM_RETRIES = 3;

    public final AtomicInteger maximumRetries = new AtomicInteger(DEFAULT_MAXIMUM_RETRIES);

    /**
     * Sets the maximum number of retries from the SDK configuration; values of 0 or less
     * (an absent setting) keep the current one.
     */
    public void updateMaximumRetries(int retries) {
        if (retries > 0) {
            maximumRetries.set(retries);
        }
    }

    public int getMaximumRetries() {
        return maximumRetries.get();
    }
}
