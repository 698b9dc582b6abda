/*
 * Fetches an ad unit's configuration from the instantiation service and checks it before handing
 * it on. fetchConfiguration calls requestConfiguration, which reports the request to the optional
 * tracker and turns an IOException into an AdUnitException after reporting the failure. The
 * response is then logged verbosely and checked for a present ad unit whose format matches the
 * requested one. Only after those checks is it reported as received. Any exception leaves
 * fetchConfiguration as a LoadException: ad unit problems are tagged NETWORK_ERROR and anything
 * else UNKNOWN.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.AdNetworkSpec;
import com.unity3d.mediation.instantiationservice.ResponseProvider;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.tracking.AdEventTracker;

import java.io.IOException;
import java.util.ArrayList;

public class AdUnitConfigurationFetcher implements ConfigurationFetcher {
    public final ResponseProvider instantiationClient;
    /**
     * Optional; when null, the requested, failed and received events are skipped, which is why
     * every use is guarded.
     */
    public final AdEventTracker tracker;

    @Override
    public Sdk.ConfigurationResponse fetchConfiguration(@NonNull AdObjectData<?> config, @NonNull String requestId, @Nullable ArrayList<AdNetworkSpec> adapters) throws LoadException {

        try {
            Sdk.ConfigurationResponse response = requestConfiguration(config, adapters, requestId);

            MediationLogger.verbose(response.toString());

            Sdk.ConfigurationResponse.AdUnit adUnit = response.getAdUnit();

            if (adUnit == null) {
                throw new AdUnitException("Requested Ad Unit was not found.");
            }

            // The response must describe the same format as config.adUnitFormat, so a mismatched
            // unit is rejected here instead of being passed on to loading.
            if (!adUnit.getAdUnitFormat().equals(config.adUnitFormat)) {
                throw new AdUnitException("Requested Ad Unit has incorrect format.");
            }

            if (tracker != null) {
                tracker.onConfigurationReceived(config.adUnitId, requestId);
            }

            return response;
        } catch (AdUnitException e) {
            throw new LoadException("Exception raised while retrieving the Ad Unit Configuration: " + e, LoadError.NETWORK_ERROR);
        } catch (Exception e) {
            throw new LoadException("Unknown error occurred while making load request in ad unit: " + e, LoadError.UNKNOWN);
        }
    }

    public final Sdk.ConfigurationResponse requestConfiguration(@NonNull AdObjectData<?> config, @Nullable ArrayList<AdNetworkSpec> adapters, @NonNull String requestId) throws AdUnitException {
        try {
            if (tracker != null) {
                tracker.onConfigurationRequested(config.adUnitId, requestId);
            }

            // Forwards the ad unit and bundle ids, privacy information, the scrubPii flag and the
            // optional adapter specs; adapters may be null.
            return instantiationClient.fetchConfiguration(config.adUnitId, config.bundleId, adapters, config.privacyInformation, config.scrubPii);
        } catch (IOException e) {
            if (tracker != null) {
                tracker.onConfigurationFailed(config.adUnitId, requestId);
            }

            throw new AdUnitException("Failed to fetch Ad Unit due to connectivity issues: " + e.getMessage(), e);
        }
    }

    public AdUnitConfigurationFetcher(@NonNull ResponseProvider instantiationClient, @Nullable AdEventTracker tracker) {
        this.instantiationClient = instantiationClient;
        this.tracker = tracker;
    }
}
