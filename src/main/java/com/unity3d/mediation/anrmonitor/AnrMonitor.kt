package com.unity3d.mediation.anrmonitor

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.unity3d.mediation.logger.MediationLogger
import com.unity3d.mediation.reporting.AnrReporter
import com.unity3d.mediation.tracking.v2.proto.EventType

/**
 * Watches the main thread while the app is in the foreground and sends an ANR event, with the
 * threads' traces, for each stall.
 */
class AnrMonitor(
    private val settings: AnrMonitorSettings,
    private val sourceBuilder: AnrEventSource.Builder,
    private val traceCollector: AnrTraceCollector,
    private val anrReporter: AnrReporter
) : DefaultLifecycleObserver {
    companion object {
        const val TRACE_TAG = "ANR_TRACE"
    }

    private var eventSource: AnrEventSource? = null

    /**
     * Starts watching, unless already watching.
     */
    @Synchronized
    fun start() {
        if (eventSource != null) {
            return
        }
        val source = sourceBuilder.build(settings) { onAnrDetected() }
        eventSource = source
        source.start()
    }

    /**
     * Stops watching, if watching.
     */
    @Synchronized
    fun stop() {
        eventSource?.stop()
        eventSource = null
    }

    override fun onStart(owner: LifecycleOwner) {
        start()
    }

    override fun onStop(owner: LifecycleOwner) {
        stop()
    }

    private fun onAnrDetected() {
        MediationLogger.warn("The main thread did not answer within ${settings.thresholdMillis} ms.")
        val trace = traceCollector.collect(anrReporter)
        anrReporter.sendAnrEvent(EventType.EVENT_TYPE_ANR_DETECTED, mapOf(TRACE_TAG to trace))
    }
}
