package com.unity3d.mediation.anrmonitor

import com.unity3d.mediation.reporting.AnrReporter

/**
 * Takes the threads' stack traces when an ANR is detected.
 */
class AnrTraceCollector {
    /**
     * @return the traces of the main thread and the SDK's threads, as JSON.
     */
    fun collect(anrReporter: AnrReporter): String {
        return anrReporter.buildAnrTraceJson()
    }
}
