package com.ironsource.mediationsdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide key/value data shared with the ironSource environment providers.
 */
object GlobalData {
    private val data = ConcurrentHashMap<String, Any>()

    /**
     * Stores [value] under [key]; a null [value] removes the key.
     */
    fun put(key: String, value: Any?) {
        if (value == null) {
            data.remove(key)
        } else {
            data[key] = value
        }
    }

    /**
     * Returns the value stored under [key], or null if there is none.
     */
    fun get(key: String): Any? {
        return data[key]
    }
}
