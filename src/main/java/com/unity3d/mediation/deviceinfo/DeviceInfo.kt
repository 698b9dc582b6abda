package com.unity3d.mediation.deviceinfo

/**
 * Device information sent with requests to the instantiation service.
 */
interface DeviceInfo : DeviceInfo2 {
    /**
     * Whether the app permits clear text (http) traffic.
     */
    fun usesCleartextTraffic(): Boolean

    /**
     * Reads the device's current properties.
     */
    fun collectDeviceInformation(): DeviceInfoData
}
