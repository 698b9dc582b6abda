package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class InitializeTest extends SdkTest {

    @Test
    public void initializesTheAdaptersAndAppliesTheConfiguration() {
        initialize("example-game");
        assertEquals(List.of("initialized"), calls);
        assertEquals("example-game", service.initializationRequests.get(0).getAppId());
        await(() -> Collections.frequency(diagnostics(), "EVENT_TYPE_ADAPTER_INIT_SUCCESS") == 2);
        assertEquals(1000L, ((BidTokenRegistry) UnityMediationServices.instance.getAdapterRegistry()).timeoutMillis);
    }

    @Test
    public void emptyGameIdFails() {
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
        initialize("broken-game");
        assertEquals(List.of("initialized"), calls);
        assertEquals("UNITY", diagnostic("EVENT_TYPE_ADAPTER_INIT_FAILED").getStringTagsOrThrow("AD_NETWORK_NAME"));
        assertEquals("ADMOB", diagnostic("EVENT_TYPE_ADAPTER_INIT_SUCCESS").getStringTagsOrThrow("AD_NETWORK_NAME"));
    }
}
