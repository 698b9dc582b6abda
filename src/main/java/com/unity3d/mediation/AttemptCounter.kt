package com.unity3d.mediation

import java.util.concurrent.ConcurrentHashMap

/**
 * A simple counter for keeping track of number of attempts and the time of the latest attempt.
 */
class AttemptCounter {
    /**
     * A map of all attempts, by key.
     */
    val attempts = ConcurrentHashMap<String, Pair<Int, Long>>()

    /**
     * Reset the attempt counter for the given key.
     * @param key The key to reset.
     */
    @Synchronized
    fun reset(key: String) {
        attempts.remove(key)
    }

    /**
     * Record an attempt.
     * @param key A unique identifier for this item.
     */
    @Synchronized
    fun recordAttempt(key: String) {
        // @Synchronized keeps this read-then-write together, so concurrent calls for one key don't
        // lose a count.
        val attempt = attempts[key]
        if (attempt == null) {
            attempts[key] = Pair(1, System.currentTimeMillis())
        } else {
            // Three calls give (3, time of the third call).
            attempts[key] = Pair(attempt.first + 1, System.currentTimeMillis())
        }
    }
}
