package com.unity3d.mediation.deviceinfo

/**
 * The kind of device, from its screen size and UI mode.
 */
enum class DeviceType {
    PHONE,
    TABLET,
    TV,
    UNKNOWN
}
