/*
 * Immutable value pairing an AdFormat with adapter and SDK version strings.
 */
package com.unity3d.mediation.mediationadapter

data class AdapterSummary internal constructor(
    val adNetwork: AdFormat,
    val adapterVersion: String,
    val adNetworkSDKVersion: String
)
