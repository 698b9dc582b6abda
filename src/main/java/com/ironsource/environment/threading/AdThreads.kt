/*
 * Gives the SDK three places to run work: the Android main thread, a named background
 * HandlerThread and a named thread for publisher callbacks. Each place is posted to with zero
 * delay.
 */
package com.ironsource.environment.threading

import android.os.Handler
import android.os.Looper

object AdThreads {
    private val backgroundThread: NamedHandlerThread
    private val publisherThread: NamedHandlerThread
    private val mainHandler = Handler(Looper.getMainLooper())

    val backgroundLooper: Looper
        get() = backgroundThread.looper

    /**
     * Each thread is started before createHandler because its looper exists only after start; both
     * threads are set up on first access to this object.
     */
    init {
        backgroundThread = NamedHandlerThread("isadplayer-background")
        backgroundThread.start()
        backgroundThread.createHandler()

        publisherThread = NamedHandlerThread("isadplayer-publisher-callbacks")
        publisherThread.start()
        publisherThread.createHandler()
    }

    fun postOnMainThread(action: Runnable) {
        // A zero delay still queues the action behind pending main-thread messages, even when
        // called from the main thread.
        mainHandler.postDelayed(action, 0L)
    }

    fun postOnBackgroundThread(action: Runnable) {
        backgroundThread.postTask(action, 0L)
    }

    fun postOnPublisherThread(action: Runnable) {
        publisherThread.postTask(action, 0L)
    }
}
