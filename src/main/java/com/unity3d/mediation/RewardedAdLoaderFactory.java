/*
 * Turns a network name into a waterfall step that loads a rewarded ad. createAdapter looks up the
 * network's rewarded adapter once and returns a lambda. Each run of that lambda copies the
 * initialization parameters, reads the activity's current privacy consents, creates a new ad from
 * the adapter and loads it. RewardedLoadListener forwards the outcome to the waterfall callback.
 */
package com.unity3d.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterSettings;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapter;
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;
import com.unity3d.mediation.waterfallservice.Waterfall;
import com.unity3d.mediation.waterfallservice.WaterfallAdapterFactory;
import com.unity3d.mediation.waterfallservice.WaterfallCallback;

import java.util.HashMap;
import java.util.Map;

public class RewardedAdLoaderFactory implements WaterfallAdapterFactory<RewardedAd> {

    public final Activity activity;

    public RewardedAdLoaderFactory(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public Waterfall<RewardedAd> createAdapter(@NonNull AdFormat adNetwork) throws IllegalArgumentException {
        // Looked up when the step is created rather than when it runs, so every load through the
        // returned step uses this adapter instance.
        RewardedAdapter adapter = MediationAdaptersManager.INSTANCE.getRewardedAdAdapterForAdNetwork(adNetwork);

        return (listener, initializationParameters) -> loadWithAdapter(adapter, listener, initializationParameters);
    }

    private void loadWithAdapter(RewardedAdapter adapter, WaterfallCallback loader, Map initializationParameters) {

        // Copied so the adapter settings do not share the caller's map.
        HashMap parameters = new HashMap(initializationParameters);
        // Read on every load, so a consent change between loads applies to the next one.
        Map<PrivacyConsentType, ConsentStatus> consents = DataPrivacy.getConsents(activity);
        AdapterSettings adapterSettings = new AdapterSettings(parameters, consents);

        RewardedAd ad = adapter.createAd(
                activity,
                adapterSettings
        );

        ad.load(new RewardedLoadListener(this, loader, ad));
    }

    @NonNull
    @Override
    public Class<RewardedAdapter> getAdapterClass() {
        return RewardedAdapter.class;
    }
}
