package com.ironsource.environment.init

/**
 * Global data keys sent with the init request.
 */
class InitData {
    val keys: List<String> = listOf(
        "appKey",
        "bundleId",
        "appVersion",
        "sdkVersion",
        "deviceModel",
        "osVersion"
    )
}
