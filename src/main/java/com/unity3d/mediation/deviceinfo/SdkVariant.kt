package com.unity3d.mediation.deviceinfo

import com.unity3d.mediation.tracking.v2.proto.SdkVariant as ProtoSdkVariant

/**
 * How the SDK is shipped: on its own, or inside a game made with the Unity engine.
 */
enum class SdkVariant {
    STANDALONE,
    UNITY_ENGINE;

    fun toProto(): ProtoSdkVariant {
        return when (this) {
            STANDALONE -> ProtoSdkVariant.SDK_VARIANT_STANDALONE
            UNITY_ENGINE -> ProtoSdkVariant.SDK_VARIANT_UNITY_ENGINE
        }
    }
}
