package com.unity3d.mediation;

import android.app.Activity;
import android.util.Size;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterSettings;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAdapter;
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;
import com.unity3d.mediation.waterfallservice.Waterfall;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an ad network into a Waterfall step that loads one banner of the configured size through
 * that network's adapter.
 */
public class BannerWaterfallService implements WaterfallAdapterFactory<BannerAd> {

    @NonNull
    public final BannerAdViewSize adSize;
    @NonNull
    public final Activity activity;
    @NonNull
    public final BannerAdListener adRequestContext;

    public BannerWaterfallService(@NonNull Activity activity, @NonNull BannerAdViewSize adSize, @NonNull BannerAdListener adRequestContext) {
        this.activity = activity;
        this.adSize = adSize;
        this.adRequestContext = adRequestContext;
    }

    /**
     * @param adapter          The BannerAdapter being used to load the BannerAd.
     * @param callback         The waterfall callback to be notified for loading.
     * @param adapterSettings  The settings passed in by the waterfall for this adapter.
     */
    private void loadBanner(BannerAdapter adapter, WaterfallCallback callback,
                            Map adapterSettings) {
        // Copy the waterfall settings into a new map
        Map<String, String> settings = new HashMap<>(adapterSettings);
        // Get current data-privacy consents for the activity
        Map<PrivacyConsentType, ConsentStatus> consents = DataPrivacy.getConsents(activity);
        // Combine settings and consents into AdapterSettings
        AdapterSettings adSettings = new AdapterSettings(settings, consents);
        // Converting BannerAdViewSize to android.util.Size
        Size adSize = new Size(this.adSize.getWidth(), this.adSize.getHeight());

        // Create a mediation BannerAd using the provided context and settings
        BannerAd ad = adapter.createAd(activity, adSize, adSettings);
        // Set the BannerAd Listener from the waterfall
        ad.load(new BannerAdAdapterListener(this, callback, ad));
    }

    @NonNull
    @Override
    public Waterfall<BannerAd> createAdapter(@NonNull AdFormat adNetwork) throws IllegalArgumentException {
        // The adapter is resolved once, when the step is built. Every later run of the step reuses
        // it.
        BannerAdapter adapter = MediationAdaptersManager.INSTANCE.getBannerAdapterForAdNetwork(adNetwork);

        // Every run of the returned step copies the extras, reads the current consents and creates
        // a new BannerAd. A consent change between runs is therefore picked up.
        return (callback, extras) -> loadBanner(adapter, callback, extras);
    }

    @NonNull
    @Override
    public Class<BannerAdapter> getAdapterClass() {
        // Reports the adapter type this factory produces, matching the adapter looked up in
        // createAdapter.
        return com.unity3d.mediation.mediationadapter.ad.banner.BannerAdapter.class;
    }
}
