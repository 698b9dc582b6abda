/*
 * Turns a rewarded ad's S2S redeem data, its waterfall details and the game and session
 * identifiers into a protobuf request, and posts its bytes to the configured S2S endpoint.
 * sendRedeemCallback builds the request once; send and onSendFailed then call each other. Each
 * failure re-posts the same bytes with the count raised by one until the RetryManager's maximum.
 * Exceptions while building the request or starting the first post are logged, not thrown.
 */
package com.unity3d.mediation.s2s;

import androidx.annotation.NonNull;

import com.unity3d.mediation.RewardedAdShowOptions;
import com.unity3d.mediation.ServiceEndpoints;
import com.unity3d.mediation.ServiceKinds;
import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.deviceinfo.DeviceInfoCollector;
import com.unity3d.mediation.gameinfo.GameInfo;
import com.unity3d.mediation.instantiationservice.SdkContext;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.retrymanager.RetryManager;
import com.unity3d.mediation.tracking.HttpCallbacks;
import com.unity3d.mediation.tracking.HttpTracker;
import com.unity3d.mediation.tracking.TrackingUtil;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import okhttp3.Response;

/**
 * Posts S2S redeem requests to the S2S endpoint given by the initialization response.
 * Nothing is sent while that endpoint is empty. A failed request is sent again, up to the
 * {@link RetryManager}'s maximum.
 */
public class S2sImpl implements S2SService {
    public static final String REDEEM_PATH = "/v1/s2s/redeem";

    /**
     * The instance keeps no per-request state, so each retry carries its count as a parameter.
     */
    @NonNull
    public final GameInfo gameInfo;
    @NonNull
    public final ServiceKinds serviceKinds;
    @NonNull
    public final SdkContext sdkContext;
    @NonNull
    public final HttpCallbacks httpClient;
    @NonNull
    public final RetryManager retryManager;

    public S2sImpl(@NonNull GameInfo gameInfo, @NonNull ServiceKinds serviceKinds,
                   @NonNull SdkContext sdkContext, @NonNull HttpCallbacks httpClient,
                   @NonNull RetryManager retryManager) {
        this.gameInfo = gameInfo;
        this.serviceKinds = serviceKinds;
        this.sdkContext = sdkContext;
        this.httpClient = httpClient;
        this.retryManager = retryManager;
    }

    @Override
    public void sendRedeemCallback(@NonNull RewardedAdShowOptions.S2SRedeemData redeemData,
                                   @NonNull String adUnitId,
                                   @NonNull String waterfallId,
                                   @NonNull String lineItemId,
                                   @NonNull AdFormat adNetwork,
                                   @NonNull String instanceId) {
        // Read on every call, so an endpoint set after construction is used; this cast sits
        // outside the try, so a serviceKinds that is not a ServiceEndpoints throws to the caller.
        String endpoint = ((ServiceEndpoints) serviceKinds).endpointUrls.get(ServiceKinds.ServiceKind.S2S);
        // Without an endpoint the request is neither built nor retried.
        if (endpoint == null || endpoint.isEmpty()) {
            MediationLogger.debug("No S2S endpoint is configured; the redeem callback is not sent.");
            return;
        }
        try {
            DiagnosticEvents.S2SRedeemRequest.Builder builder = DiagnosticEvents.S2SRedeemRequest.newBuilder()
                    .setUserId(redeemData.getUserId())
                    .setCustomData(redeemData.getCustomData())
                    .setAdUnitId(adUnitId)
                    .setWaterfallId(waterfallId)
                    .setLineItemId(lineItemId)
                    .setAdNetwork(TrackingUtil.getAdPlatform(adNetwork))
                    .setInstanceId(instanceId)
                    .setAppId(gameInfo.getGameId())
                    .setSessionId(sdkContext.service.sessionId)
                    .setSdkVersion(DeviceInfoCollector.SDK_VERSION)
                    .setTimestamp(AdHelper.currentTimestamp());
            // Protobuf setters reject null, so the installation id is set only when present and is
            // otherwise left at its default.
            String installationId = gameInfo.getInstallationId();
            if (installationId != null) {
                builder.setInstallationId(installationId);
            }
            send(builder.build().toByteArray(), endpoint + REDEEM_PATH, 0);
        } catch (Exception e) {
            MediationLogger.logErrorWithCause("Exception while sending the S2S redeem callback: ", e);
        }
    }

    /**
     * Posts the request; {@code retries} is the number of times it was already sent again.
     */
    public void send(@NonNull byte[] request, @NonNull String url, int retries) {
        ((HttpTracker) httpClient).sendAsync(request, url, new HttpCallbacks.HttpCallback() {
            @Override
            public void onSuccess(@NonNull Response response) {
                // Code and success are read before close releases the response; a status outside
                // 200 to 299, such as 500, is retried like a transport failure.
                int code = response.code();
                boolean successful = response.isSuccessful();
                response.close();
                if (successful) {
                    MediationLogger.debug("S2S redeem callback sent.");
                } else {
                    onSendFailed(request, url, retries, "http status code " + code);
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                // String.valueOf gives the text null for a missing message.
                onSendFailed(request, url, retries, String.valueOf(e.getMessage()));
            }
        });
    }

    public void onSendFailed(@NonNull byte[] request, @NonNull String url, int retries, @NonNull String message) {
        // Read on each failure, so a new maximum applies to retries already under way. With the
        // default 3, failures at counts 0, 1 and 2 re-post at once and a failure at 3 is logged,
        // so there are at most four posts.
        if (retries < retryManager.getMaximumRetries()) {
            send(request, url, retries + 1);
        } else {
            MediationLogger.warn("S2S redeem callback to " + url + " failed: " + message);
        }
    }
}
