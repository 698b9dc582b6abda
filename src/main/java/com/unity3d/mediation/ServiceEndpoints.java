package com.unity3d.mediation;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceEndpoints implements ServiceKinds {
    public final Map<ServiceKind, String> endpointUrls;

    public ServiceEndpoints() {
        endpointUrls = new LinkedHashMap<>();
        // The system property unity.mediation.instantiation.url points the SDK at another instantiation service.
        endpointUrls.put(ServiceKind.INSTANTIATION, System.getProperty("unity.mediation.instantiation.url", "https://mediation-instantiation.unityads.unity3d.com"));
        endpointUrls.put(ServiceKind.TRACKING, "https://mediation-tracking.unityads.unity3d.com");
        endpointUrls.put(ServiceKind.DIAGNOSTICS, "https://mediation-tracking.unityads.unity3d.com");
        endpointUrls.put(ServiceKind.S2S, "");
    }
}
