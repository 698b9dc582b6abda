package com.unity3d.services.identifiers

import java.util.UUID

/**
 * The id of this session: one per process.
 */
object SessionId {
    val id: String = UUID.randomUUID().toString()
}
