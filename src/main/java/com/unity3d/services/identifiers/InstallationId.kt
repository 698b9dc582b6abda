package com.unity3d.services.identifiers

import java.util.UUID

/**
 * The id of this installation of the SDK, sent with every request.
 */
object InstallationId {
    val id: String = UUID.randomUUID().toString()
}
