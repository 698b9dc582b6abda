package com.unity3d.mediation.deviceinfo

/**
 * SDK and screen information attached to diagnostic events.
 */
interface DeviceInfo2 {
    val sdkVersion: String

    val sdkVariant: SdkVariant

    val osVersion: String

    val screenOrientation: Orientation

    /**
     * The number of pixels per density-independent pixel.
     */
    val pxConversionRate: Float

    val screenWidth: Int

    val screenHeight: Int

    val deviceInfoData: DeviceInfoData

    val isMadeWithUnity: Boolean
}
