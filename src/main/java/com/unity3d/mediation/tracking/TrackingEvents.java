/*
 * Lists every diagnostic event the mediation SDK reports. These cover SDK and adapter
 * initialization, header bidding tokens, instantiation and tracking service errors, ad unit
 * creation, load and show, waterfall depth, the banner view lifecycle and rewards. Most events are
 * keyed by ad unit id, with the request id, line item, network and usage type added as parameters
 * once known. EventData carries optional extra string and int parameters, and setEnabled switches
 * tracking on or off.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.AdState;
import com.unity3d.mediation.InitializationState;
import com.unity3d.mediation.errors.AdError;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.errors.AdapterError;
import com.unity3d.mediation.mediationadapter.errors.MediationError;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

import java.util.HashMap;
import java.util.Map;

public interface TrackingEvents {
    void trackMediationInitCalled(@NonNull String adUnitId);

    /**
     * Reports the waterfall length for a request, and trackWaterfallLoadedDepth later repeats the
     * same totalLength alongside how deep loading got.
     */
    void trackWaterfallTotalDepth(@NonNull String adUnitId, @NonNull String requestId,
                      @NonNull String waterfallId, int totalLength);

    void trackInstantiationServiceHttpError(@NonNull String adUnitId, @NonNull String url, int statusCode);

    /**
     * Only the ad unit id is required, because network, usage type, state and extras may be null
     * for a banner attach.
     */
    void trackBannerAttachedToViewHierarchy(@NonNull String adUnitId, @Nullable AdFormat adNetwork,
                      @Nullable Enums.UsageType usageType,
                      @Nullable AdState adState, @Nullable EventData extraAdDetails);

    /**
     * Format here is the ProtoAdFormat of the ad unit, while adNetwork is the mediation AdFormat
     * that served it; the two enums come from different packages.
     */
    void trackAdUnitShow(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId, @NonNull String requestId,
                         @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType, long loadedTime);

    void trackAdUnitCreated(@NonNull ProtoAdFormat adUnitFormat,@NonNull String adUnitId, @Nullable EventData additional);

    /**
     * Takes two counts as plain ints with no request id, so it describes the ad unit's load calls
     * rather than one request.
     */
    void trackAdUnitLoad(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId, int totalLoadCount, int unloadedLoadCount, @Nullable EventData extras);

    void trackBannerRefreshCalled(@NonNull String adUnitId, @NonNull String requestId,
                          @Nullable AdState adState, @Nullable EventData eventExtra);

    /**
     * Unlike trackAdapterInitCalled and trackAdapterInitSuccess, the parameter map, message and
     * error here carry no nullability annotation.
     */
    void trackAdapterInitFailed(@NonNull String adUnitId, @NonNull AdFormat adNetwork, Map<String, String> adapterParameters,
                              long initTimeMs, String errorMessage, MediationError mediationError);

    void trackAdUnitLoaded(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId, @NonNull String requestId,
                         @NonNull AdFormat adNetwork,
                         @NonNull String lineItemId, @NonNull Enums.UsageType usageType,
                         long loadStartTime, @Nullable EventData eventExtra);

    void trackBannerAdapterDestroyed(@NonNull String adUnitId, @NonNull String requestId,
                              @Nullable String lineItemId, @Nullable Enums.UsageType usageType,
                              @Nullable AdFormat adNetwork,
                              @NonNull AdState adState, @Nullable EventData extraEvent);

    /**
     * The elapsed time comes before the state here but after the message in
     * trackHeaderBiddingTokenFailed, so the argument order differs between the success and failure
     * pair.
     */
    void trackHeaderBiddingTokenSuccess(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                          long elapsedMs, @NonNull InitializationState state);

    void trackWaterfallLoadedDepth(@NonNull String adUnitId, @NonNull String requestId,
                         @NonNull String waterfallId, int totalLength, int loadedDepth);

    /**
     * Takes the adapter-level AdError, written fully qualified because the imported AdError, used
     * by trackAdUnitShowFailed, is a different type.
     */
    void trackAdapterLoadFailed(@NonNull String adUnitId, @NonNull ProtoAdFormat adUnitFormat,
                            @NonNull String lineItemId,
                            @NonNull String requestId, @NonNull AdFormat adNetwork,
                            @NonNull com.unity3d.mediation.mediationadapter.errors.AdError error, @NonNull String reason,
                            long loadStartTime, @Nullable EventData extra);

    void trackAdapterInitCalled(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                    @NonNull Map<String, String>adapterParameters, @NonNull Enums.UsageType usage);

    void trackAdapterInitSuccess(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                         @NonNull Map<String, String>adapterParameters, @NonNull long initTimeMs);

    /**
     * The Class argument names the adapter interface that no implementation was found for, and the
     * ad unit and request ids may be null.
     */
    void trackFailedToFindAdapter(@NonNull Class<?> iface, @Nullable String adUnitId, @Nullable String requestId, @NonNull AdFormat adNetwork);

    void trackInstantiationServiceProtoFailedToParse(@NonNull String adUnitId);

    void trackHeaderBiddingTokenFailed(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                      @NonNull InitializationState state, @NonNull AdapterError error,
                      @NonNull String message, long elapsedMs);

    /**
     * The ad-unit show failure takes the SDK AdError, whereas trackAdapterShowFailed below takes
     * ShowError2 for the adapter's own failure.
     */
    void trackAdUnitShowFailed(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                 @NonNull String requestId, @NonNull String lineItemId,
                 @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                 @NonNull AdError error, @NonNull String message);

    void trackAdapterShowFailed(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                          @NonNull String requestId, @NonNull String lineItemId,
                          @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                          @NonNull ShowError2 error, @NonNull String message);

    /**
     * The reward quantity is passed as a String, not a number, so callers convert before calling.
     */
    void trackUserRewarded(@NonNull String adUnitId, @NonNull String requestId,
                        @NonNull AdFormat adNetwork, @NonNull String rewardType,
                        @NonNull String rewardQuantity);

    /**
     * Unlike trackAdapterLoadFailed, this takes no line item or network, since it reports the
     * failure of the whole load for the request.
     */
    void trackAdUnitLoadFailed(@NonNull ProtoAdFormat adUnitFormat,
                              @NonNull String adUnitId,
                              @NonNull String requestId, @NonNull LoadError loadError, long waterfallLoadStartTime, @Nullable EventData extras);

    void trackFailedToInitializeSdk(@NonNull String adUnitId, @Nullable String errorMessage);

    /**
     * Describes a failure of the tracking endpoint itself with url, message and HTTP status code,
     * while trackInstantiationServiceHttpError carries no request id or message.
     */
    void trackTrackingServiceHttpError(@NonNull String adUnitId, @NonNull String requestId, @NonNull String url,
                     @NonNull String message, int statusCode);

    /**
     * Only the ad unit id is required, because line item, network, usage type, state and extras
     * may each be null.
     */
    void trackBannerRemovedFromViewHierarchy(@NonNull String adUnitId, @Nullable String lineItemId,
                                @Nullable AdFormat adNetwork, @Nullable Enums.UsageType usageType,
                                @Nullable AdState adState, @Nullable EventData extraAdDetails);

    void trackBannerClicked(@NonNull String adUnitId, @NonNull String requestId,
                           @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                           @NonNull String lineItemId, @Nullable EventData eventExtra);

    /**
     * A single switch for the whole tracker; how disabled calls behave depends on the
     * implementation.
     */
    void setEnabled(boolean isEnabled);

    /**
     * A new instance starts with two empty maps, and the references are final but the maps are
     * mutable, so callers fill them after construction.
     */
    class EventData {
        public final Map<String, String> stringParams = new HashMap<String, String>();
        public final Map<String, Integer> intParams = new HashMap<>();
    }
}
