package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterSettings;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapter;
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;
import com.unity3d.mediation.waterfallservice.Waterfall;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an ad network into a Waterfall step that loads one interstitial through that network's
 * adapter.
 */
public class InterstitialWaterfallService implements WaterfallAdapterFactory<InterstitialAd> {
    @NonNull
    public final Activity activity;

    public InterstitialWaterfallService(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * @param adapter          The InterstitialAdapter being used to load the InterstitialAd.
     * @param callback         The waterfall callback to be notified for loading.
     * @param adapterSettings  The settings passed in by the waterfall for this adapter.
     */
    private void loadInterstitial(InterstitialAdapter adapter, WaterfallCallback callback,
                                  Map adapterSettings) {
        // Copy the waterfall settings into a new map
        Map<String, String> settings = new HashMap<>(adapterSettings);
        // Get current data-privacy consents for the activity
        Map<PrivacyConsentType, ConsentStatus> consents = DataPrivacy.getConsents(activity);
        // Combine settings and consents into AdapterSettings
        AdapterSettings adSettings = new AdapterSettings(settings, consents);

        // Create a mediation InterstitialAd using the provided context and settings
        InterstitialAd ad = adapter.createAd(activity, adSettings);
        // Set the InterstitialAd Listener from the waterfall
        ad.load(new InterstitialLoadCallback(this, callback, ad));
    }

    @NonNull
    @Override
    public Waterfall<InterstitialAd> createAdapter(@NonNull AdFormat adNetwork) throws IllegalArgumentException {
        // The adapter is resolved once, when the step is built, and reused by every run.
        InterstitialAdapter adapter = MediationAdaptersManager.INSTANCE.getInterstitialAdAdapterForAdNetwork(adNetwork);
        // Every run copies the extras, reads the current consents and creates a new
        // InterstitialAd. Consent changes between runs are therefore applied.
        return (callback, extras) -> loadInterstitial(adapter, callback, extras);
    }

    @NonNull
    @Override
    public Class<InterstitialAdapter> getAdapterClass() {
        // Reports the adapter type this factory produces, matching the lookup in createAdapter.
        return com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapter.class;
    }
}
