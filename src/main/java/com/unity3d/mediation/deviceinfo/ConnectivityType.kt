package com.unity3d.mediation.deviceinfo

/**
 * The kind of network the device is connected through.
 */
enum class ConnectivityType {
    CELLULAR,
    WIFI,
    UNKNOWN
}
