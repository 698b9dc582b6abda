package com.ironsource.sdk.utils

object SDKUtils {
    private const val SDK_VERSION = "7.5.0"

    /**
     * Returns the ironSource SDK version.
     */
    fun getSDKVersion(): String {
        return SDK_VERSION
    }
}
