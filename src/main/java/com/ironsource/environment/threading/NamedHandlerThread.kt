/*
 * Pairs a HandlerThread with one Handler bound to its own looper for posting tasks.
 */
package com.ironsource.environment.threading

import android.os.Handler
import android.os.HandlerThread

class NamedHandlerThread(name: String) : HandlerThread(name) {
    private var handler: Handler? = null

    fun createHandler() {
        handler = Handler(looper)
    }

    /**
     * Tasks posted before createHandler are skipped because the handler is still null.
     */
    fun postTask(task: Runnable, delayMillis: Long) {
        handler
            ?.postDelayed(task, delayMillis)
    }
}
