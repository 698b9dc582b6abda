/*
 * Holds an adapter's configuration as string key/value settings plus a map from privacy consent
 * type to consent status. Both maps are stored by reference exactly as the caller passes them.
 */
package com.unity3d.mediation.mediationadapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;

import java.util.Map;

public class AdapterSettings {
    @NonNull
    public final Map<String, String> settings;
    @NonNull
    public final Map<PrivacyConsentType, ConsentStatus> privacyConsents;

    public AdapterSettings(@NonNull Map<String, String> settings,
                           @NonNull Map<PrivacyConsentType, ConsentStatus> privacyConsents) {
        this.settings = settings;
        this.privacyConsents = privacyConsents;
    }

    /**
     * Returns null when the key is absent, so callers must handle a missing setting.
     */
    @Nullable
    public String getSetting(String key) {
        return settings.get(key);
    }

    /**
     * Returns the same map the constructor received, so a change made through it is seen by every
     * holder.
     */
    @NonNull
    public Map<PrivacyConsentType, ConsentStatus> getPrivacyConsents() {
        return privacyConsents;
    }
}
