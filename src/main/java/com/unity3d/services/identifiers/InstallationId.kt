package com.unity3d.services.identifiers

import android.content.Context
import java.util.UUID

/**
 * The id of this installation of the SDK, sent with every request. It is kept in the app's
 * preferences, so it stays the same across launches.
 */
object InstallationId {
    var id: String = UUID.randomUUID().toString()
        private set

    /**
     * Reads the id stored on an earlier launch, or stores this one.
     */
    fun load(context: Context) {
        val preferences = context.getSharedPreferences("unity_mediation_installation", Context.MODE_PRIVATE)
        // A stored id from an earlier launch replaces the fresh random one. Only when none is
        // stored is the fresh id written, asynchronously through apply().
        id = preferences.getString("installation_id", null)
            ?: id.also { preferences.edit().putString("installation_id", it).apply() }
    }
}
