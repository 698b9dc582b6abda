package com.unity3d.mediation.reporting

/**
 * Reports throwables raised inside the SDK.
 */
interface ErrorReporter {
    fun report(throwable: Throwable)
}
