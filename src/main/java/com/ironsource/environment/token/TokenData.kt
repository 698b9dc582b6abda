package com.ironsource.environment.token

/**
 * Global data keys put into a bidding token.
 */
object TokenData {
    private val keys = arrayOf(
        "bundleId",
        "appVersion",
        "sdkVersion",
        "deviceModel",
        "osVersion",
        "md"
    )

    /**
     * Returns a copy of the token keys.
     */
    fun getKeys(): Array<String> {
        return keys.copyOf()
    }
}
