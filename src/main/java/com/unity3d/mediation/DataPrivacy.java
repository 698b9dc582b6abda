/*
 * Stores one consent status per consent type as a string in a private shared-preferences file,
 * keyed by the type's enum name, and reads them all back into an enum map. setConsent and
 * getConsents must use the same file name and the same name() keys for values to round-trip.
 */
package com.unity3d.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The user's privacy consents, kept in the app's preferences and sent with every request.
 */
public final class DataPrivacy {
    static final String PREFERENCES = "unity_mediation_data+privacy";

    private DataPrivacy() {
    }

    /**
     * @return the consents set so far; a type never set is absent.
     */
    @NonNull
    public static Map<PrivacyConsentType, ConsentStatus> getConsents(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Map<PrivacyConsentType, ConsentStatus> consents = new EnumMap<>(PrivacyConsentType.class);
        for (PrivacyConsentType type : PrivacyConsentType.values()) {
            // Types with no stored string are skipped; a stored string that names no ConsentStatus
            // constant makes valueOf throw IllegalArgumentException.
            String status = preferences.getString(type.name(), null);
            if (status != null) {
                consents.put(type, ConsentStatus.valueOf(status));
            }
        }
        return consents;
    }

    public static void setConsent(@NonNull Context context, @NonNull PrivacyConsentType type,
                                  @NonNull ConsentStatus status) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getConsents right after already sees the new status.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(type.name(), status.name())
                .apply();
    }
}
