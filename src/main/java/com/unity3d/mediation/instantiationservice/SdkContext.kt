package com.unity3d.mediation.instantiationservice

import com.unity3d.mediation.SessionInfo

/**
 * Gives the services the ids of the current session.
 */
class SdkContext(
    @JvmField
    val service: SessionInfo
)
