package com.ironsource.environment.auction

/**
 * Global data keys sent with an auction request.
 */
class AuctionData {
    val keys: List<String> = listOf(
        "bundleId",
        "appVersion",
        "sdkVersion",
        "deviceModel",
        "osVersion",
        "connectionType",
        "sessionId",
        "md"
    )
}
