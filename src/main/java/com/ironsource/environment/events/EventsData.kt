package com.ironsource.environment.events

/**
 * Global data keys sent with events.
 */
class EventsData {
    val keys: List<String> = listOf(
        "sessionId",
        "appVersion",
        "sdkVersion",
        "deviceModel",
        "osVersion",
        "connectionType"
    )
}
