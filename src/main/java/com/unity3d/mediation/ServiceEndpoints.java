package com.unity3d.mediation;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceEndpoints implements ServiceKinds {
    public final Map<ServiceKind, String> endpointUrls;

    public ServiceEndpoints() {
        endpointUrls = new LinkedHashMap<>();
        endpointUrls.put(ServiceKind.INSTANTIATION, "https://mediation-instantiation.unityads.unity3d.com");
        endpointUrls.put(ServiceKind.TRACKING, "https://mediation-tracking.unityads.unity3d.com");
        endpointUrls.put(ServiceKind.DIAGNOSTICS, "https://mediation-tracking.unityads.unity3d.com");
        endpointUrls.put(ServiceKind.S2S, "");
    }
}
