/*
 * A user's answer to a privacy consent request, or none yet.
 */
package com.unity3d.mediation.mediationadapter.privacy;

public enum ConsentStatus {
    GIVEN,
    DENIED,
    NOT_DETERMINED
}
