/*
 * The kinds of privacy consent a status can be given for.
 */
package com.unity3d.mediation.mediationadapter.privacy;

public enum PrivacyConsentType {
    CCPA,
    GDPR,
    PIPL_AD_PERSONALIZATION,
    PIPL_DATA_TRANSPORT
}
