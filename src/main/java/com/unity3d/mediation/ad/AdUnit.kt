/*
 * Tracks one ad unit's lifecycle state in an atomic reference and guards the load and show
 * transitions. Each of load and show tries one compare-and-set from its expected state. On failure
 * it builds a message from the state it then reads, logs a warning and throws AdStateException
 * carrying that state. setState writes any state without a check.
 */
package com.unity3d.mediation.ad

import com.unity3d.mediation.AdState
import com.unity3d.mediation.logger.MediationLogger
import java.util.concurrent.atomic.AtomicReference

/**
 * Class for representing an ad unit in mediation.
 */
class AdUnit(val adUnitId: String) {
    @JvmField
    val adState = AtomicReference(AdState.UNLOADED)

    /**
     * Moves the ad unit from UNLOADED to LOADING.
     *
     * @throws [AdStateException]
     */
    @Throws(AdStateException::class)
    fun load() {
        // The check and the change happen atomically, so of two threads calling load on an
        // UNLOADED unit, one succeeds and the other throws with LOADING.
        val success = adState.compareAndSet(AdState.UNLOADED, AdState.LOADING)
        if (success) {
            return
        }
        val unitDescription = "AdUnit with adUnitId: $adUnitId"
        val msg = StringBuilder()
        // Another thread may change the state between the failed compareAndSet and this read, and
        // the message and exception use this later value.
        val curState = adState.get()
        when (curState) {
            AdState.LOADING -> msg.append("You cannot call load on a currently loading ad. ")
                .append(unitDescription).append(" is currently being loaded.")
            AdState.SHOWING -> msg.append("You cannot call load on a currently showing ad. ")
                .append(unitDescription).append(" is currently showing.")
            AdState.LOADED -> msg.append(unitDescription).append(" has already loaded.")
            else ->
                msg.append(unitDescription).append(" cannot be loaded")
        }
        MediationLogger.warn(msg.toString())
        throw AdStateException(curState, msg.toString())
    }

    /**
     * Moves the ad unit from LOADED to SHOWING.
     *
     * @throws [AdStateException]
     */
    @Throws(AdStateException::class)
    fun show() {
        // Same atomic pattern as load: only a LOADED unit moves to SHOWING, and all other states
        // throw.
        val success = adState.compareAndSet(AdState.LOADED, AdState.SHOWING)
        if (success) {
            return
        }
        val unitDescription = "Ad with adUnitId: $adUnitId"
        val msg = StringBuilder()

        val curState = adState.get()
        when (curState) {
            AdState.LOADING -> msg.append("Cannot show a loading ad unit. ").append(unitDescription)
                .append(" is currently loading.")
            AdState.SHOWING -> msg.append(unitDescription).append(" is already showing. You cannot call show on it again.")
            AdState.UNLOADED -> msg.append("Must load AdUnit before showing. ").append(unitDescription)
                .append(" is currently not loaded.")
            else ->
                msg.append(unitDescription).append(" cannot be shown")
        }
        MediationLogger.warn(msg.toString())
        throw AdStateException(curState, msg.toString())
    }

    /**
     * Get the current state of the ad load process.
     */
    fun getState(): AdState {
        return adState.get()
    }

    /**
     * Set an updated state for this ad unit.
     */
    fun setState(state: AdState) {
        this.adState.set(state)
    }
}
