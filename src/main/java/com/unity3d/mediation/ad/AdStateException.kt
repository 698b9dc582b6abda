/*
 * Carries the ad state that an invalid call found, along with its message, and bases equality and
 * hashing on both.
 */
package com.unity3d.mediation.ad

import com.unity3d.mediation.AdState

internal class AdStateException(@JvmField val state: AdState, val msg: String) : java.lang.IllegalStateException(msg) {

    /**
     * Cause and stack trace are ignored, so matching state and message compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdStateException) return false
        if (state != other.state) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + msg.hashCode()
        return result
    }

    override fun toString(): String {
        return "IllegalAdStateException(state=$state, msg=$msg)"
    }
}
