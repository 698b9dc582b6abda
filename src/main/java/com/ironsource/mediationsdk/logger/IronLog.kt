package com.ironsource.mediationsdk.logger

import android.util.Log

/**
 * Log channels, each writing to logcat under its own [tag].
 */
enum class IronLog(private val tag: String) {
    API("ironSourceAPI");

    /**
     * Logs [message] at error level.
     */
    fun error(message: String) {
        Log.e(tag, message)
    }
}
