/*
 * Gathers device facts from the Android framework and system properties into a DeviceInfoData
 * snapshot. Screen, orientation and connectivity values are getters that read the current
 * configuration on each access. So every collectDeviceInformation call, including each
 * deviceInfoData read, builds a fresh snapshot; only the Unity check is cached.
 */
package com.unity3d.mediation.deviceinfo

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.security.NetworkSecurityPolicy
import java.util.Locale

/**
 * Reads device information from the Android framework.
 */
class DeviceInfoCollector(context: Context) : DeviceInfo {
    companion object {
        const val SDK_VERSION = "1.1.0"
        const val UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer"
        const val TABLET_MIN_WIDTH_DP = 600
    }

    /**
     * Keeps the application context when there is one, so a passed-in Activity is not held by the
     * collector.
     */
    private val context: Context = context.applicationContext ?: context

    override val sdkVersion: String
        get() = SDK_VERSION

    override val sdkVariant: SdkVariant
        get() = if (isMadeWithUnity) SdkVariant.UNITY_ENGINE else SdkVariant.STANDALONE

    override val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    /**
     * Any other configuration value, such as undefined, maps to UNKNOWN.
     */
    override val screenOrientation: Orientation
        get() = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNKNOWN
        }

    /**
     * Pixels per dp: at 2.0 a 100 dp width is 200 px.
     */
    override val pxConversionRate: Float
        get() = context.resources.displayMetrics.density

    override val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    override val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    override val deviceInfoData: DeviceInfoData
        get() = collectDeviceInformation()

    /**
     * True when the Unity engine's player is part of the app.
     */
    override val isMadeWithUnity: Boolean by lazy {
        // Computed once per instance: the class lookup succeeds only when the Unity player is on
        // the class path.
        try {
            Class.forName(UNITY_PLAYER_CLASS)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    override fun usesCleartextTraffic(): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
    }

    override fun collectDeviceInformation(): DeviceInfoData {
        // Null Build fields and a missing http.agent property become empty strings.
        return DeviceInfoData(
            make = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            apiLevel = Build.VERSION.SDK_INT,
            osVersion = osVersion,
            connectivityType = connectivityType(),
            displayHeightPx = screenHeight,
            displayWidthPx = screenWidth,
            userAgent = System.getProperty("http.agent") ?: "",
            language = Locale.getDefault().toLanguageTag(),
            deviceType = deviceType(),
            orientation = screenOrientation
        )
    }

    private fun connectivityType(): ConnectivityType {
        // A missing service or missing capabilities for the active network give UNKNOWN.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ConnectivityType.UNKNOWN
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return ConnectivityType.UNKNOWN
        return when {
            // Wi-Fi is tested first, so a network with both transports reports WIFI; other
            // transports give UNKNOWN.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectivityType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectivityType.CELLULAR
            else -> ConnectivityType.UNKNOWN
        }
    }

    private fun deviceType(): DeviceType {
        val configuration = context.resources.configuration
        // TV mode is tested before size, so a large TV stays TV; a smallest width of 600 dp is
        // TABLET, 411 dp is PHONE.
        return when {
            (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ->
                DeviceType.TV
            configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP -> DeviceType.TABLET
            else -> DeviceType.PHONE
        }
    }
}
