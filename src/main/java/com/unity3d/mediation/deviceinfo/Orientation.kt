package com.unity3d.mediation.deviceinfo

/**
 * The orientation of the screen.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    UNKNOWN
}
