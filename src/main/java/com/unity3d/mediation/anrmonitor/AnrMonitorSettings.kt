package com.unity3d.mediation.anrmonitor

/**
 * Settings of the ANR monitor.
 */
class AnrMonitorSettings(
    /** How long the main thread may not answer before an ANR is reported. */
    val thresholdMillis: Long = DEFAULT_THRESHOLD_MILLIS,

    /** How often the watchdog checks whether the main thread answered. */
    val checkIntervalMillis: Long = DEFAULT_CHECK_INTERVAL_MILLIS
) {
    companion object {
        const val DEFAULT_THRESHOLD_MILLIS = 5000L
        const val DEFAULT_CHECK_INTERVAL_MILLIS = 1000L
    }
}
