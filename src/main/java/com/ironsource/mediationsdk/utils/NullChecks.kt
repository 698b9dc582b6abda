package com.ironsource.mediationsdk.utils

import com.ironsource.mediationsdk.logger.IronLog

object NullChecks {
    /**
     * Returns the [first] if it is non-null, or the [second] otherwise. If both are null, returns null.
     */
    fun <T: Any> firstNonNull(first: T?, second: T?): T? {
        return first ?: second
    }

    /**
     *  Logs an error message if the provided [objectToCheck] is null. Returns true if [objectToCheck] is not null, false otherwise.
     */
    fun checkNotNullWithLog(objectToCheck: Any?, errorMessage: String): Boolean {
        return if (objectToCheck == null) {
            // Only the null case logs. A non-null value returns true and writes nothing.
            IronLog.API.error(errorMessage)
            false
        } else {
            true
        }
    }
}
