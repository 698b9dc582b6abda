package com.unity3d.mediation.anrmonitor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A watchdog thread that posts a tick to the main thread and waits for it to run. When the tick
 * has not run within the threshold, the listener is told once for that stall.
 */
class AnrEventSource(
    private val settings: AnrMonitorSettings,
    private val mainHandler: Handler,
    private val listener: Listener
) {
    companion object {
        const val THREAD_NAME = "unity-mediation-anr-watchdog"
    }

    /**
     * Told when the main thread stalls.
     */
    fun interface Listener {
        fun onAnrDetected()
    }

    /**
     * Creates event sources watching the main looper.
     */
    class Builder {
        fun build(settings: AnrMonitorSettings, listener: Listener): AnrEventSource {
            return AnrEventSource(settings, Handler(Looper.getMainLooper()), listener)
        }
    }

    @Volatile
    private var watchdog: Thread? = null

    /**
     * Starts the watchdog thread.
     */
    fun start() {
        val thread = Thread({ watch() }, THREAD_NAME)
        thread.isDaemon = true
        watchdog = thread
        thread.start()
    }

    /**
     * Stops the watchdog thread.
     */
    fun stop() {
        watchdog?.interrupt()
        watchdog = null
    }

    private fun watch() {
        val tickRun = AtomicBoolean(true)
        var tickPostedAt = 0L
        var reported = false
        try {
            while (!Thread.currentThread().isInterrupted) {
                if (tickRun.get()) {
                    tickRun.set(false)
                    reported = false
                    tickPostedAt = System.nanoTime()
                    mainHandler.post { tickRun.set(true) }
                }
                Thread.sleep(settings.checkIntervalMillis)
                val waitedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tickPostedAt)
                if (!tickRun.get() && !reported && waitedMillis >= settings.thresholdMillis) {
                    reported = true
                    listener.onAnrDetected()
                }
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }
}
