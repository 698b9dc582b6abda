package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.mediationadapter.AdType;

import java.util.ArrayList;

/**
 * Keeps adapter contexts by adapter id and returns the adapters that apply to an ad unit and ad
 * type.
 */
public interface AdapterConfigStore {

    void storeAdapter(String adapterId, AdapterContext adapterContext);

    /**
     * @param adUnitId The ad unit ID for the given adapters.
     * @param adType   The format of the ad.
     * @return The adapters for the given ad unit and format.
     */
    ArrayList<AdNetworkSpec> getAdapters(String adUnitId, AdType adType);

    /**
     * Timeout for token fetches, in milliseconds.
     */
    void setTokenFetchTimeout(long timeoutMillis);

}
