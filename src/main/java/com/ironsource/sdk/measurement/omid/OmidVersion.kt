package com.ironsource.sdk.measurement.omid

/**
 * A const val is inlined into the code that reads it, so callers must be rebuilt to see a change.
 */
object OmidVersion {
    /**
     * Version of the bundled OMID library.
     */
    const val OMID_LIB_VERSION = "1.4.12"
}
