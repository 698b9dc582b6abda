package com.unity3d.mediation.exceptions

/**
 * Base of the errors the SDK raises itself. The crash reporter does not report them.
 */
open class Exceptions(message: String?) : RuntimeException(message) {

    /**
     * Raised when the SDK is initialized without a game id.
     */
    class MissingGameIdException(message: String) : Exceptions(message)
}
