package com.unity3d.mediation.deviceinfo

import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents

/**
 * A snapshot of the device's properties, as sent with configuration requests.
 */
data class DeviceInfoData(
    val make: String,
    val model: String,
    val apiLevel: Int,
    val osVersion: String,
    val connectivityType: ConnectivityType,
    val displayHeightPx: Int,
    val displayWidthPx: Int,
    val userAgent: String,
    val language: String,
    val deviceType: DeviceType,
    val orientation: Orientation
) {
    /**
     * The part of this snapshot that diagnostic events carry.
     */
    fun asDiagnosticEventDeviceInfo(): DiagnosticEvents.DeviceInfo {
        return DiagnosticEvents.DeviceInfo.newBuilder()
            .setMake(make)
            .setModel(model)
            .setOsVersion(osVersion)
            .setApiLevel(apiLevel)
            .setScreenWidth(displayWidthPx)
            .setScreenHeight(displayHeightPx)
            .build()
    }
}
