/*
 * Tests UnityMediation.initialize through the shared harness, which records each initialization
 * request the SDK sends in service.initializationRequests. The game id chooses the case: a normal
 * game, an empty id, an id the service does not know, and a game with a failing adapter. The tests
 * also cover a second initialize call made while the first is still running.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class InitializeTest extends SdkTest {

    @Test
    public void initializesTheAdaptersAndAppliesTheConfiguration() {
        // The installation id stored on an earlier launch is sent again.
        activity.getSharedPreferences("unity_mediation_installation", Context.MODE_PRIVATE).edit().putString("installation_id", "earlier-launch").commit();
        // The preference name and key are the ones InstallationId.load reads, so an id stored
        // there is sent in place of a newly generated one.
        initialize("example-game");
        assertEquals(List.of("initialized"), calls);
        assertEquals("example-game", service.initializationRequests.get(0).getAppId());
        assertEquals("earlier-launch", service.initializationRequests.get(0).getInstallationId());
        // Two adapters report a successful init. The bid token registry then takes its 1000 ms
        // timeout from the applied configuration.
        await(() -> Collections.frequency(diagnostics(), "EVENT_TYPE_ADAPTER_INIT_SUCCESS") == 2);
        assertEquals(1000L, ((BidTokenRegistry) UnityMediationServices.instance.getAdapterRegistry()).timeoutMillis);
    }

    @Test
    public void initializeCalledAgainWhileTheFirstRunsTellsBothListeners() {
        // The first call is not awaited, so the second arrives while the first runs. Both
        // listeners are told, and only one request goes out.
        UnityMediation.initialize(new InitializationConfiguration(activity, "example-game", initializationListener()));
        initialize("example-game");
        await(() -> calls.size() == 2);
        assertEquals(List.of("initialized", "initialized"), calls);
        assertEquals(1, service.initializationRequests.size());
    }

    @Test
    public void emptyGameIdFails() {
        // An empty game id fails with UNKNOWN before any request is sent.
        initialize("");
        assertEquals(List.of("initialization failed UNKNOWN"), calls);
        assertEquals(0, service.initializationRequests.size());
    }

    @Test
    public void unknownGameFailsWithANetworkError() {
        initialize("no-such-game");
        assertEquals(List.of("initialization failed NETWORK_ERROR"), calls);
    }

    @Test
    public void failingAdapterIsReportedWhileTheSdkInitializes() {
        // The UNITY adapter fails to initialize while ADMOB succeeds, and the SDK still reports
        // itself initialized.
        initialize("broken-game");
        assertEquals(List.of("initialized"), calls);
        assertEquals("UNITY", diagnostic("EVENT_TYPE_ADAPTER_INIT_FAILED").getStringTagsOrThrow("AD_NETWORK_NAME"));
        assertEquals("ADMOB", diagnostic("EVENT_TYPE_ADAPTER_INIT_SUCCESS").getStringTagsOrThrow("AD_NETWORK_NAME"));
    }
}
