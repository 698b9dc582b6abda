/*
 * Tests that consents set through DataPrivacy reach the SDK's requests and the adapters, and that
 * the device's advertising id is sent unless the game scrubs personal data. Consents are set
 * before initialize, so the initialization request carries them. The requests the service records
 * are then read back and compared.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubs.AdNetworkStub;

public class PrivacyTest extends SdkTest {

    @Test
    public void consentsReachTheRequestsAndTheAdapters() {
        // Set before initialize, so the very first request already carries them.
        DataPrivacy.setConsent(activity, PrivacyConsentType.GDPR, ConsentStatus.GIVEN);
        DataPrivacy.setConsent(activity, PrivacyConsentType.CCPA, ConsentStatus.DENIED);
        initialize("example-game");
        new RewardedAd(activity, "rewarded").load(loadListener("rewarded"));
        await(() -> calls.contains("rewarded loaded"));

        Sdk.InitializationRequest.PrivacyInformation.LawConsent init =
                service.initializationRequests.get(0).getPrivacyInformation().getLawConsent();
        Sdk.ConfigurationRequest.PrivacyInformation.LawConsent waterfall =
                service.waterfallRequests.get(0).getPrivacyInformation().getLawConsent();
        // GIVEN becomes GIVEN, DENIED becomes REFUSED, and PIPL, which is never set, becomes
        // UNKNOWN. The initialization and waterfall requests must agree.
        List<Enums.PermissionStatus> expected = List.of(Enums.PermissionStatus.PERMISSION_STATUS_GIVEN,
                Enums.PermissionStatus.PERMISSION_STATUS_REFUSED, Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN);
        assertEquals(expected, List.of(init.getGdpr(), init.getCcpa(), init.getPiplPersonalization()));
        assertEquals(expected, List.of(waterfall.getGdpr(), waterfall.getCcpa(), waterfall.getPiplPersonalization()));

        Map<PrivacyConsentType, ConsentStatus> consents = Map.of(
                PrivacyConsentType.GDPR, ConsentStatus.GIVEN, PrivacyConsentType.CCPA, ConsentStatus.DENIED);
        // The UNITY init adapter is a stub that keeps its init settings and its last ad settings.
        // Both hold exactly the two consents set above, with no entry for PIPL.
        AdNetworkStub unity = (AdNetworkStub) MediationAdaptersManager.INSTANCE.getInitializationAdapterForAdNetwork(AdFormat.UNITY);
        assertEquals(consents, unity.initSettings.getPrivacyConsents());
        assertEquals(consents, unity.lastAdSettings.getPrivacyConsents());
    }

    /**
     * Loads the "no-fill" ad unit twice and waits for each result: calls reaches 2, then 3. This
     * makes sure a second waterfall request exists for the tests to read.
     */
    void loadTwice(String gameId) {
        initialize(gameId);
        RewardedAd ad = new RewardedAd(activity, "no-fill");
        ad.load(loadListener("first"));
        await(() -> calls.size() == 2);
        ad.load(loadListener("second"));
        await(() -> calls.size() == 3);
    }

    @Test
    public void advertisingIdFromTheDeviceIsSent() {
        loadTwice("example-game");
        // The second waterfall request carries the device's advertising id.
        assertEquals(AD_ID, service.waterfallRequests.get(1).getPrivacyInformation().getIfa());
    }

    @Test
    public void advertisingIdIsLeftOutWhenPiiIsScrubbed() {
        // For this game the provider still has the advertising id, but the waterfall request sends
        // an empty ifa.
        loadTwice("private-game");
        assertEquals(AD_ID, UnityMediationServices.instance.getAdvertisingIdProvider().getAdvertisingId());
        assertEquals("", service.waterfallRequests.get(1).getPrivacyInformation().getIfa());
    }
}
