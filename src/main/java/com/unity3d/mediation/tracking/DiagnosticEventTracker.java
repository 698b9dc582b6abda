package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.AdState;
import com.unity3d.mediation.InitializationState;
import com.unity3d.mediation.ServiceEndpoints;
import com.unity3d.mediation.ServiceKinds;
import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.deviceinfo.DeviceInfo2;
import com.unity3d.mediation.errors.AdError;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.gameinfo.GameInfo;
import com.unity3d.mediation.instantiationservice.SdkContext;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterSummary;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.errors.AdapterError;
import com.unity3d.mediation.mediationadapter.errors.MediationError;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;
import com.unity3d.mediation.tracking.v2.proto.EventType;
import com.unity3d.mediation.tracking.v2.proto.Platform;
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

//Logs diagnostic events about the game's mediation, adapters and ad units.
//{@link HttpTracker} is used as http client to send each diagnostic event to the server.
//{@link ServiceKinds} is required to retrieve the URL to send an event to.
//{@link GameInfo} is required to supply the diagnostic event with identifying information.
//{@link DeviceInfo2} is required to provide SDK and screen information.
//{@link SdkContext} is required to supply the diagnostic event with session information.
//{@code DiagnosticsEvent} is constructed every time an event is logged, including: platform,
//  SDK version, game ID, app version, event type, timestamp, ad unit ID, request ID and a
//  random event ID.
//After {@code DiagnosticsEvent} is built, it is sent to the logging servers, unless tracking is disabled.
public class DiagnosticEventTracker implements TrackingEvents {
    public final List<String> sentAdapterKeys;
    public final ServiceKinds config;
    public final GameInfo gameInfo;
    public final HttpCallbacks httpClient;
    public final SdkContext sessionInfo;
    public final DeviceInfo2 deviceInfo;
    public boolean enabled;
    /**
     * Every event is tagged with this fixed platform.
     */
    public final Platform platform = Platform.PLATFORM_ANDROID;

    /**
     * Constructs the event logger.
     *
     * @param config
     * @param gameInfo
     * @param httpClient
     * @param sessionInfo
     * @param deviceInfo
     */
    public DiagnosticEventTracker(@NonNull ServiceKinds config, @NonNull GameInfo gameInfo, @NonNull HttpCallbacks httpClient,
                                  @NonNull SdkContext sessionInfo, @NonNull DeviceInfo2 deviceInfo) {
        // Holds the dedupe keys written by trackFailedToFindAdapter. It grows by one per distinct
        // interface and network pair, and nothing in this class clears it.
        this.sentAdapterKeys = new ArrayList<>();
        this.enabled = true;
        this.httpClient = httpClient;
        this.config = config;
        this.gameInfo = gameInfo;
        this.sessionInfo = sessionInfo;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Log that mediation initialization was called.
     *
     * @param adUnitID which ad unit the action took place in
     */
    @Override
    public void trackMediationInitCalled(@NonNull String adUnitID) {
        sendEvent(EventType.EVENT_TYPE_MEDIATION_INIT_CALLED, adUnitID, null,
                null, null);
    }

    /**
     * Log an HTTP error of the instantiation service.
     *
     * @param adUnitID   which ad unit the action took place in
     * @param url        url of the failed request
     * @param statusCode HTTP status code of the response
     */
    @Override
    public void trackInstantiationServiceHttpError(@NonNull String adUnitID, @NonNull String url, int statusCode) {
        // The status code goes in as an int tag; the URL goes in as a string tag.
        HashMap<String, Integer> intParams = new HashMap<>();
        intParams.put("STATUS_CODE", statusCode);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("URL", url);

        sendEvent(EventType.EVENT_TYPE_INSTANTIATION_SERVICE_HTTP_ERROR, adUnitID, null, stringParams, intParams);
    }

    /**
     * Log that no adapter could be found for an ad network.<p>
     * Each interface and ad network pair is reported only once.
     *
     * @param iface     which interface was searched for
     * @param adUnitId  which ad unit the action took place in
     * @param requestId which request the action took place in
     * @param adNetwork ad network whose adapter is missing
     */
    @Override
    public synchronized void trackFailedToFindAdapter(@NonNull Class<?> iface, @Nullable String adUnitId,
                                            @Nullable String requestId, @NonNull AdFormat adNetwork) {
        // The dedupe key is the interface's simple name followed directly by the enum constant
        // name, with no separator. For example, interface Foo with network BAR gives "FooBAR".
        String signature = iface.getSimpleName() + adNetwork.name();
        // The dedupe check and add run under this method's lock, so concurrent calls for the same
        // pair report it only once. The key is recorded even while tracking is disabled. A pair
        // first seen while disabled is therefore not reported after tracking is re-enabled.
        if (sentAdapterKeys.contains(signature)) {
            return;
        }
        sentAdapterKeys.add(signature);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("ADAPTER_INTERFACE", iface.getSimpleName());
        addAdapterInfo(stringParams, adNetwork);

        sendEvent(EventType.EVENT_TYPE_FAILED_TO_FIND_ADAPTER, adUnitId, requestId,
                stringParams, null);
    }

    /**
     * Log that a response of the instantiation service could not be parsed.
     *
     * @param adUnitId which ad unit the action took place in
     */
    @Override
    public void trackInstantiationServiceProtoFailedToParse(@NonNull String adUnitId) {
        sendEvent(EventType.EVENT_TYPE_INSTANTIATION_SERVICE_PROTO_FAILED_TO_PARSE, adUnitId,
                null, null, null);
    }

    /**
     * Track an adapter show failure of a rewarded or interstitial ad unit.
     *
     * @param adUnitFormat format of the ad unit
     * @param adUnitId     which ad unit the action took place in
     * @param requestId    which request the action took place in
     * @param lineItemId   line item being shown
     * @param adNetwork    ad network of the adapter
     * @param usageType    how the ad is being used
     * @param error        adapter show error
     * @param message      custom message attached to the error
     */
    @Override
    public void trackAdapterShowFailed(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                                 @NonNull String requestId, @NonNull String lineItemId,
                                 @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                                 @NonNull ShowError2 error,
                                 @NonNull String message) {
        Map<String, String> details = new HashMap<>();
        details.put("LINE_ITEM_ID", lineItemId);
        // Error type is this prefix plus the error's toString; an error printing as X gives
        // "ADAPTER_SHOW_ERROR_X". trackAdUnitShowFailed sends the same event types with the
        // "SHOW_ERROR_" prefix instead. Only this prefix tells adapter-side failures apart from ad
        // unit failures.
        details.put("ERROR_TYPE", "ADAPTER_SHOW_ERROR_" + error);
        details.put("USAGE_TYPE", usageTypeName(usageType));
        details.put("ERROR_MESSAGE", message);
        addAdapterInfo(details, adNetwork);
        // Only rewarded and interstitial formats produce an event. A banner or any other format
        // sends nothing, even though details were built.
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED, adUnitId,
                        requestId, details, null);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW_FAILED, adUnitId,
                        requestId, details, null);
                break;
            default:
                break;
        }
    }

    /**
     * Trace when an ad unit is rewarding its user.
     *
     * @param adUnitId       which ad unit the action took place in
     * @param requestId      which request the action took place in
     * @param adNetwork      ad network of the adapter
     * @param rewardType     reward type received
     * @param rewardQuantity reward quantity received
     */
    @Override
    public void trackUserRewarded(@NonNull String adUnitId, @NonNull String requestId,
                               @NonNull AdFormat adNetwork, @NonNull String rewardType,
                               @NonNull String rewardQuantity) {
        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("REWARD_TYPE", rewardType);
        stringParams.put("REWARD_AMOUNT", rewardQuantity);
        addAdapterInfo(stringParams, adNetwork);

        sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_USER_REWARDED, adUnitId, requestId,
                stringParams, null);
    }

    /**
     * Track when a banner ad unit is removed from the view hierarchy.
     *
     * @param adUnitId       which ad unit the action took place in
     * @param lineItemId     line item being shown, if any
     * @param adNetwork      ad network of the adapter, if any
     * @param usageType      how the ad is being used
     * @param adState        state of the ad
     * @param extraAdDetails additional ad details passed with the call, if applicable
     */
    @Override
    public void trackBannerRemovedFromViewHierarchy(@NonNull String adUnitId, @Nullable String lineItemId,
                                   @Nullable AdFormat adNetwork, @Nullable Enums.UsageType usageType,
                                   @Nullable AdState adState, @Nullable EventData extraAdDetails) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Integer> intParams = new HashMap<>();
        addScreenInfo(stringParams, intParams);
        addAdapterInfo(stringParams, adNetwork);
        // A missing line item is sent as the text "null". trackBannerAdapterDestroyed uses the
        // zero-UUID placeholder for the same key instead.
        stringParams.put("LINE_ITEM_ID", lineItemId == null ? "null" : lineItemId);
        stringParams.put("AD_STATE", adState == null ? "UNKNOWN" : adState.name());
        stringParams.put("USAGE_TYPE", usageType == null ? "USAGE_TYPE_UNKNOWN" :
                usageTypeName(usageType));
        // Extras are merged after all defaults, so same-named keys replace LINE_ITEM_ID, AD_STATE,
        // adapter or screen values.
        if (extraAdDetails != null) {
            stringParams.putAll(extraAdDetails.stringParams);
            intParams.putAll(extraAdDetails.intParams);
        }

        sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_REMOVED_FROM_VIEW_HIERARCHY,
                adUnitId, null, stringParams, intParams);
    }

    /**
     * Track a show failure of a rewarded or interstitial ad unit.
     *
     * @param adUnitFormat format of the ad unit
     * @param adUnitId     which ad unit the action took place in
     * @param requestId    which request the action took place in
     * @param lineItemId   line item being shown
     * @param adNetwork    ad network of the adapter
     * @param usageType    how the ad is being used
     * @param error        show error
     * @param message      custom message attached to the error
     */
    @Override
    public void trackAdUnitShowFailed(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                             @NonNull String requestId, @NonNull String lineItemId,
                             @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                             @NonNull AdError error,
                             @NonNull String message) {
        Map<String, String> details = new HashMap<>();
        details.put("LINE_ITEM_ID", lineItemId);
        // The "SHOW_ERROR_" prefix separates these failures from the adapter show failures, which
        // go to the same event types with "ADAPTER_SHOW_ERROR_".
        details.put("ERROR_TYPE", "SHOW_ERROR_" + error);
        details.put("USAGE_TYPE", usageTypeName(usageType));
        details.put("ERROR_MESSAGE", message);
        addAdapterInfo(details, adNetwork);
        // Only rewarded and interstitial formats send. Any other format is dropped without a log.
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW_FAILED, adUnitId,
                        requestId, details, null);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW_FAILED, adUnitId,
                        requestId, details, null);
                break;
            default:
                break;
        }
    }

    /**
     * Track when a banner ad unit is added to the view hierarchy.
     *
     * @param adUnitId       which ad unit the action took place in
     * @param adNetwork      ad network of the adapter, if any
     * @param usageType      how the ad is being used
     * @param adState        state of the ad
     * @param extraAdDetails additional ad details passed with the call, if applicable
     */
    @Override
    public void trackBannerAttachedToViewHierarchy(@NonNull String adUnitId, @Nullable AdFormat adNetwork,
                             @Nullable Enums.UsageType usageType, @NonNull AdState adState,
                             @Nullable EventData extraAdDetails) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Integer> intParams = new HashMap<>();
        addScreenInfo(stringParams, intParams);
        addAdapterInfo(stringParams, adNetwork);
        // A null state still maps to "UNKNOWN" despite the annotation.
        stringParams.put("AD_STATE", adState == null ? "UNKNOWN" : adState.name());
        stringParams.put("USAGE_TYPE", usageType == null ? "USAGE_TYPE_UNKNOWN" :
                usageTypeName(usageType));
        // Extras are merged after the defaults, so same-named keys replace AD_STATE, USAGE_TYPE,
        // adapter or screen values.
        if (extraAdDetails != null) {
            stringParams.putAll(extraAdDetails.stringParams);
            intParams.putAll(extraAdDetails.intParams);
        }

        sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_ATTACHED_TO_VIEW_HIERARCHY, adUnitId,
                null, stringParams, intParams);
    }

    /**
     * Track a load failure of an ad unit.
     *
     * @param adUnitFormat           format of the ad unit
     * @param adUnitId               which ad unit the action took place in
     * @param requestId              which request the action took place in
     * @param loadError              load error that occurred
     * @param waterfallLoadStartTime time when the waterfall load started
     * @param extras                 optional params
     */
    @Override
    public void trackAdUnitLoadFailed(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                                     @NonNull String requestId, @NonNull LoadError loadError,
                                     long waterfallLoadStartTime, @Nullable EventData extras) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("ERROR_TYPE", "LOAD_ERROR_" + loadError);
        Map<String, Integer> intParams = new HashMap<>();
        // The elapsed milliseconds are narrowed to int. That holds at most 2,147,483,647 ms, about
        // 24.8 days; longer spans do not fit.
        intParams.put("AD_UNIT_FAILED_TO_LOAD_TIME_MS", (int) AdHelper.elapsedSince(waterfallLoadStartTime));
        // Extras are merged after ERROR_TYPE and the load time, so an extra with the same key
        // replaces them. For banners, screen info is added after the extras and replaces any extra
        // that uses a screen key.
        if (extras != null) {
            stringParams.putAll(extras.stringParams);
            intParams.putAll(extras.intParams);
        }
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_LOAD_FAILED, adUnitId,
                        requestId, stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOAD_FAILED, adUnitId,
                        requestId, stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_BANNER:
                addScreenInfo(stringParams, intParams);
                sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_LOAD_FAILED, adUnitId,
                        requestId, stringParams, intParams);
                break;
            default:
                break;
        }
    }

    /**
     * Trace a load call of an ad unit.
     *
     * @param adUnitFormat      format of the ad unit
     * @param adUnitId          which ad unit the action took place in
     * @param totalLoadCount    total load count of the ad unit
     * @param unloadedLoadCount load count while unloaded
     * @param extras            optional parameters
     */
    @Override
    public void trackAdUnitLoad(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                              int totalLoadCount, int unloadedLoadCount,
                              @Nullable EventData extras) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Integer> intParams = new HashMap<>();
        intParams.put("AD_UNIT_ID_TOTAL_LOAD_COUNT", totalLoadCount);
        intParams.put("AD_UNIT_ID_UNLOADED_LOAD_COUNT", unloadedLoadCount);
        // Extras can replace the two load counts if they use the same keys. For banners, screen
        // info is added last and wins over the extras.
        if (extras != null) {
            stringParams.putAll(extras.stringParams);
            intParams.putAll(extras.intParams);
        }

        // Formats other than the three listed send nothing.
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_LOAD, adUnitId, null,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOAD, adUnitId,
                        null, stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_BANNER:
                addScreenInfo(stringParams, intParams);
                sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_LOAD, adUnitId, null,
                        stringParams, intParams);
                break;
            default:
                break;
        }
    }

    /**
     * Trace a refresh call of a banner ad unit.
     *
     * @param adUnitId   which ad unit the action took place in
     * @param requestId  which request the action took place in
     * @param adState    state of the ad
     * @param eventExtra additional options passed to method
     */
    @Override
    public void trackBannerRefreshCalled(@NonNull String adUnitId, @NonNull String requestId,
                                 @Nullable AdState adState, @Nullable EventData eventExtra) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Integer> intParams = new HashMap<>();
        stringParams.put("AD_STATE", adState == null ? "UNKNOWN" : adState.name());
        addScreenInfo(stringParams, intParams);
        // Extras are merged after AD_STATE and screen info and replace same-named keys.
        if (eventExtra != null) {
            stringParams.putAll(eventExtra.stringParams);
            intParams.putAll(eventExtra.intParams);
        }
        sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_REFRESH_CALLED, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Trace the creation of an ad unit.
     *
     * @param adUnitFormat format of the ad unit
     * @param adUnitId     which ad unit the action took place in
     * @param additional   additional event parameters
     */
    @Override
    public void trackAdUnitCreated(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                          @Nullable EventData additional) {
        Map<String, String> stringParams = new HashMap<>();
        Map<String, Integer> intParams = new HashMap<>();
        if (additional != null) {
            stringParams.putAll(additional.stringParams);
            intParams.putAll(additional.intParams);
        }

        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_CREATED, adUnitId, null,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_CREATED, adUnitId, null,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_BANNER:
                addScreenInfo(stringParams, intParams);
                sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_CREATED, adUnitId, null,
                        stringParams, intParams);
                break;
            default:
                break;
        }
    }

    /**
     * Trace that an adapter initialization was called.
     *
     * @param adUnitId          which ad unit the action took place in
     * @param adNetwork         ad network of the adapter
     * @param adapterParameters parameters passed to the adapter, if any
     * @param usage             how the adapter is being used, if known
     */
    @Override
    public void trackAdapterInitCalled(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                           @Nullable Map<String, String> adapterParameters,
                           @Nullable Enums.UsageType usage) {
        HashMap<String, String> stringParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        if (usage != null) {
            stringParams.put("USAGE_TYPE", usageTypeName(usage));
        }
        if (adapterParameters != null) {
            addAdapterParameters(stringParams, "ADAPTER_PARAMETER", adapterParameters);
        }

        sendEvent(EventType.EVENT_TYPE_ADAPTER_INIT_CALLED, adUnitId, null,
                stringParams, null);
    }

    /**
     * This only affects later sendEvent calls. The dedupe keys in sentAdapterKeys are kept across
     * toggles.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Trace an HTTP error of the tracking service.
     *
     * @param adUnitId   which ad unit the action took place in
     * @param requestId  which request the action took place in
     * @param url        url of the failed request
     * @param message    custom message attached to the error
     * @param statusCode HTTP status code of the response
     */
    @Override
    public void trackTrackingServiceHttpError(@NonNull String adUnitId, @NonNull String requestId,
                             @NonNull String url, @NonNull String message, int statusCode) {
        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("URL", url);
        stringParams.put("ERROR_MESSAGE", message);
        HashMap<String, Integer> intParams = new HashMap<>();
        intParams.put("STATUS_CODE", statusCode);

        sendEvent(EventType.EVENT_TYPE_TRACKING_SERVICE_HTTP_ERROR, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Trace a loaded ad unit.
     *
     * @param adUnitFormat  format of the ad unit
     * @param adUnitId      which ad unit the action took place in
     * @param requestId     which request the action took place in
     * @param adNetwork     ad network of the adapter
     * @param lineItemId    line item that was loaded
     * @param usageType     how the ad is being used
     * @param loadStartTime time when the load started
     * @param eventExtra    additional event parameters
     */
    @Override
    public void trackAdUnitLoaded(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                                @NonNull String requestId, @NonNull AdFormat adNetwork,
                                @NonNull String lineItemId, @NonNull Enums.UsageType usageType,
                                long loadStartTime, @Nullable EventData eventExtra) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("USAGE_TYPE", usageTypeName(usageType));
        stringParams.put("LINE_ITEM_ID", lineItemId);
        addAdapterInfo(stringParams, adNetwork);
        Map<String, Integer> intParams = new HashMap<>();

        intParams.put("AD_UNIT_LOADED_TIME_MS", (int) AdHelper.elapsedSince(loadStartTime));
        if (eventExtra != null) {
            stringParams.putAll(eventExtra.stringParams);
            intParams.putAll(eventExtra.intParams);
        }
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_LOADED, adUnitId, requestId,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_LOADED, adUnitId, requestId,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_BANNER:
                // Screen info is added after the extras here, unlike trackBannerClicked, where
                // extras come last and win.
                addScreenInfo(stringParams, intParams);
                sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_LOADED, adUnitId, requestId,
                        stringParams, intParams);
                break;
            default:
                break;
        }
    }

    /**
     * Trace a click on a banner ad unit.
     *
     * @param adUnitId   which ad unit the action took place in
     * @param requestId  which request the action took place in
     * @param adNetwork  ad network of the adapter
     * @param usageType  how the ad is being used
     * @param lineItemId line item that was clicked
     * @param adClass    additional event parameters
     */
    @Override
    public void trackBannerClicked(@NonNull String adUnitId, @NonNull String requestId,
                                 @NonNull AdFormat adNetwork, @NonNull Enums.UsageType usageType,
                                 @NonNull String lineItemId, @Nullable EventData adClass) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Integer> intParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        addScreenInfo(stringParams, intParams);
        stringParams.put("USAGE_TYPE", usageTypeName(usageType));
        stringParams.put("LINE_ITEM_ID", lineItemId);
        // Extras are merged last, so they replace adapter, screen, usage or line item values with
        // the same key.
        if (adClass != null) {
            stringParams.putAll(adClass.stringParams);
            intParams.putAll(adClass.intParams);
        }

        sendEvent(EventType.EVENT_TYPE_BANNER_ADUNIT_CLICKED, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Track an adapter load failure.
     *
     * @param adUnitId      which ad unit the action took place in
     * @param adUnitFormat  format of the ad unit
     * @param lineItemId    line item that failed to load
     * @param requestId     which request the action took place in
     * @param adNetwork     ad network of the adapter
     * @param error         adapter load error
     * @param reason        error message passed to method
     * @param loadStartTime time when the load started
     * @param extra         additional options passed to method
     */
    @Override
    public void trackAdapterLoadFailed(@NonNull String adUnitId, @NonNull ProtoAdFormat adUnitFormat,
                                   @NonNull String lineItemId, @NonNull String requestId,
                                   @NonNull AdFormat adNetwork, @NonNull com.unity3d.mediation.mediationadapter.errors.AdError error,
                                   @NonNull String reason, long loadStartTime,
                                   @Nullable EventData extra) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("ERROR_TYPE", "ADAPTER_LOAD_ERROR_" + error);
        stringParams.put("ERROR_MESSAGE", reason);
        stringParams.put("LINE_ITEM_ID", lineItemId);
        addAdapterInfo(stringParams, adNetwork);
        Map<String, Integer> intParams = new HashMap<>();
        intParams.put("ADAPTER_FAILED_TO_LOAD_TIME_MS", (int) AdHelper.elapsedSince(loadStartTime));
        // Screen info is added only for banner ad units, matching the other banner events.
        if (adUnitFormat == ProtoAdFormat.AD_UNIT_FORMAT_BANNER) {
            addScreenInfo(stringParams, intParams);
        }
        // Extras are merged last, after the banner-only screen info. An extra key equal to
        // ERROR_TYPE, LINE_ITEM_ID or a screen key replaces that value.
        if (extra != null) {
            stringParams.putAll(extra.stringParams);
            intParams.putAll(extra.intParams);
        }
        sendEvent(EventType.EVENT_TYPE_ADAPTER_LOAD_FAILED, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Track when a banner adapter is destroyed.
     *
     * @param adUnitId   which ad unit the action took place in
     * @param requestId  which request the action took place in
     * @param lineItemId line item of the adapter, if any
     * @param usageType  how the ad is being used, if known
     * @param adNetwork  ad network of the adapter, if any
     * @param adState    state of the ad
     * @param extraEvent additional options passed to method
     */
    @Override
    public void trackBannerAdapterDestroyed(@NonNull String adUnitId, @NonNull String requestId,
                                     @Nullable String lineItemId, @Nullable Enums.UsageType usageType,
                                     @Nullable AdFormat adNetwork, @NonNull AdState adState,
                                     @Nullable EventData extraEvent) {
        Map<String, String> stringParams = new HashMap<>();
        // A missing line item becomes the zero-UUID placeholder, the same text sendEvent uses for
        // a missing request id.
        stringParams.put("LINE_ITEM_ID", lineItemId == null ? "00000000-0000-0000-0000-000000000000" :
                lineItemId);
        // This uses the raw enum name (for example "TRADITIONAL") rather than usageTypeName. This
        // event's USAGE_TYPE therefore has a different form from other events
        // ("USAGE_TYPE_TRADITIONAL").
        stringParams.put("USAGE_TYPE", usageType == null ? Enums.UsageType.UNKNOWN_USAGE_TYPE.name()
                : usageType.name());
        stringParams.put("AD_STATE", adState.name());
        Map<String, Integer> intParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        addScreenInfo(stringParams, intParams);
        // Extras are merged last and replace same-named defaults, including LINE_ITEM_ID and
        // AD_STATE.
        if (extraEvent != null) {
            stringParams.putAll(extraEvent.stringParams);
            intParams.putAll(extraEvent.intParams);
        }
        sendEvent(EventType.EVENT_TYPE_BANNER_ADAPTER_DESTROYED, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Track the total depth of a waterfall.
     *
     * @param adUnitId    which ad unit the action took place in
     * @param requestId   which request the action took place in
     * @param waterfallId identifier of the waterfall
     * @param totalLength total length of the waterfall
     */
    @Override
    public void trackWaterfallTotalDepth(@NonNull String adUnitId, @NonNull String requestId,
                           @NonNull String waterfallId, int totalLength) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("WATERFALL_ID", waterfallId);
        Map<String, Integer> intParams = new HashMap<>();
        intParams.put("WATERFALL_TOTAL_LENGTH", totalLength);

        sendEvent(EventType.EVENT_TYPE_WATERFALL_TOTAL_DEPTH, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Track the depth at which a waterfall was loaded.
     *
     * @param adUnitId    which ad unit the action took place in
     * @param requestId   which request the action took place in
     * @param waterfallId identifier of the waterfall
     * @param totalLength total length of the waterfall
     * @param loadedDepth depth at which the waterfall was loaded
     */
    @Override
    public void trackWaterfallLoadedDepth(@NonNull String adUnitId, @NonNull String requestId,
                                          @NonNull String waterfallId, int totalLength,
                                          int loadedDepth) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("WATERFALL_ID", waterfallId);
        Map<String, Integer> intParams = new HashMap<>();
        intParams.put("WATERFALL_TOTAL_LENGTH", totalLength);
        intParams.put("WATERFALL_LOADED_DEPTH", loadedDepth);

        sendEvent(EventType.EVENT_TYPE_WATERFALL_LOADED_DEPTH, adUnitId, requestId,
                stringParams, intParams);
    }

    /**
     * Track the show of a rewarded or interstitial ad unit and the time since it was loaded.
     *
     * @param adUnitFormat format of the ad unit
     * @param adUnitId     which ad unit the action took place in
     * @param requestId    which request the action took place in
     * @param adNetwork    ad network of the adapter
     * @param usageType    how the ad is being used
     * @param loadedTime   time when the ad unit was loaded
     */
    @Override
    public void trackAdUnitShow(@NonNull ProtoAdFormat adUnitFormat, @NonNull String adUnitId,
                                @NonNull String requestId, @NonNull AdFormat adNetwork,
                                @NonNull Enums.UsageType usageType, long loadedTime) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("USAGE_TYPE", usageTypeName(usageType));
        addAdapterInfo(stringParams, adNetwork);
        Map<String, Integer> intParams = new HashMap<>();
        // The time between load and show is narrowed to int, with the same 24.8-day ceiling as the
        // other durations.
        intParams.put("AD_UNIT_LOADED_TO_SHOW_TIME_MS", (int) AdHelper.elapsedSince(loadedTime));

        // A show is tracked only for rewarded and interstitial formats. Any other format sends
        // nothing.
        switch (adUnitFormat) {
            case AD_UNIT_FORMAT_REWARDED:
                sendEvent(EventType.EVENT_TYPE_REWARDED_ADUNIT_SHOW, adUnitId, requestId,
                        stringParams, intParams);
                break;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                sendEvent(EventType.EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW, adUnitId, requestId,
                        stringParams, intParams);
                break;
            default:
                break;
        }
    }

    /**
     * Track a successful adapter initialization.
     *
     * @param adUnitId          which ad unit the action took place in
     * @param adNetwork         ad network of the adapter
     * @param adapterParameters parameters passed to the adapter, if any
     * @param initTimeMs        initialization time in milliseconds
     */
    @Override
    public void trackAdapterInitSuccess(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                                @Nullable Map<String, String> adapterParameters, @NonNull long initTimeMs) {
        HashMap<String, String> stringParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        if (adapterParameters != null) {
            addAdapterParameters(stringParams, "ADAPTER_PARAMETER", adapterParameters);
        }
        HashMap<String, Integer> intParams = new HashMap<>();
        // The init time is narrowed to int. Values above 2,147,483,647 ms do not fit.
        intParams.put("SDK_INIT_TIME_MS", (int) initTimeMs);

        sendEvent(EventType.EVENT_TYPE_ADAPTER_INIT_SUCCESS, adUnitId, null,
                stringParams, intParams);
    }

    /**
     * Track an adapter initialization failure.
     *
     * @param adUnitId          which ad unit the action took place in
     * @param adNetwork         ad network of the adapter
     * @param adapterParameters parameters passed to the adapter, if any
     * @param initTimeMs        initialization time in milliseconds
     * @param errorMessage      custom message attached to the error, if any
     * @param mediationError    adapter initialization error
     */
    @Override
    public void trackAdapterInitFailed(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                                     @Nullable Map<String, String> adapterParameters,
                                     @NonNull long initTimeMs, @Nullable String errorMessage,
                                     @NonNull MediationError mediationError) {
        HashMap<String, String> stringParams = new HashMap<>();

        // The error is sent through its toString, with no prefix, unlike the other error types.
        stringParams.put("ADAPTER_INITIALIZATION_ERROR", mediationError.toString());

        addAdapterInfo(stringParams, adNetwork);
        if (adapterParameters != null) {
            addAdapterParameters(stringParams, "ADAPTER_PARAMETER", adapterParameters);
        }
        if (errorMessage != null) {
            stringParams.put("ERROR_MESSAGE", errorMessage);
        }
        HashMap<String, Integer> intParams = new HashMap<>();
        intParams.put("SDK_INIT_TIME_MS", (int) initTimeMs);

        sendEvent(EventType.EVENT_TYPE_ADAPTER_INIT_FAILED, adUnitId, null,
                stringParams, intParams);
    }

    /**
     * Track a failed SDK initialization.
     *
     * @param adUnitId     which ad unit the action took place in
     * @param errorMessage custom message attached to the error, if any
     */
    @Override
    public void trackFailedToInitializeSdk(@NonNull String adUnitId, @Nullable String errorMessage) {
        HashMap<String, String> stringParams = new HashMap<>();
        if (errorMessage != null) {
            stringParams.put("ERROR_MESSAGE", errorMessage);
        }

        sendEvent(EventType.EVENT_TYPE_FAILED_TO_INITIALIZE_SDK, adUnitId, null, stringParams, null);
    }

    /**
     * Track a successfully retrieved header bidding token.
     *
     * @param adUnitId  which ad unit the action took place in
     * @param adNetwork ad network of the adapter
     * @param elapsedMs time the token operation took in milliseconds
     * @param state     initialization state of the adapter
     */
    @Override
    public void trackHeaderBiddingTokenSuccess(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                                 @NonNull long elapsedMs, @NonNull InitializationState state) {
        Map<String, String> stringParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        stringParams.put("ADAPTER_INITIALIZATION_STATE", state.name());

        Map<String, Integer> intParams = new HashMap<>();
        // The token time is narrowed to int, with the same 2,147,483,647 ms ceiling.
        intParams.put("TOKEN_OPERATION_TIME_ELAPSED_IN_MILLISECONDS", (int) elapsedMs);

        sendEvent(EventType.EVENT_TYPE_GET_HB_TOKEN_SUCCESS, adUnitId, null,
                stringParams, intParams);
    }

    /**
     * Track a failure to retrieve a header bidding token.
     *
     * @param adUnitId  which ad unit the action took place in
     * @param adNetwork ad network of the adapter
     * @param state     initialization state of the adapter
     * @param error     token error that occurred
     * @param message   custom message attached to the error
     * @param elapsedMs time the token operation took in milliseconds
     */
    @Override
    public void trackHeaderBiddingTokenFailed(@NonNull String adUnitId, @NonNull AdFormat adNetwork,
                                 @NonNull InitializationState state,
                                 @NonNull AdapterError error,
                                 @NonNull String message, long elapsedMs) {
        HashMap<String, String> stringParams = new HashMap<>();
        addAdapterInfo(stringParams, adNetwork);
        stringParams.put("ERROR_TYPE", "HEADER_BIDDING_TOKEN_ERROR_" + error);
        stringParams.put("ERROR_MESSAGE", message);
        stringParams.put("ADAPTER_INITIALIZATION_STATE", state.name());
        HashMap<String, Integer> intParams = new HashMap<>();
        intParams.put("TOKEN_OPERATION_TIME_ELAPSED_IN_MILLISECONDS", (int) elapsedMs);

        sendEvent(EventType.EVENT_TYPE_GET_HB_TOKEN_FAILED, adUnitId, null,
                stringParams, intParams);
    }

    /**
     * instance is the ad unit id and uuid is the request id. Either may be null; a null uuid is
     * replaced with a placeholder below.
     */
    public final void sendEvent(@NonNull EventType event, @Nullable String instance,
                                @Nullable String uuid, @Nullable Map<String, String> stringParams,
                                @Nullable Map<String, Integer> intParams) {
        // The flag is read once, at the start. While disabled, the event is neither built nor
        // sent.
        if (!enabled) {
            return;
        }
        // A missing request id is replaced by a fixed zero-UUID placeholder, so the configuration
        // response instance id field is always set and the builder setter never receives null.
        // Callers pass their request id in this parameter.
        uuid = uuid == null ? "00000000-0000-0000-0000-000000000000" : uuid;
        // Every event gets a fresh random id and the timestamp taken here. That is when sendEvent
        // runs, not when the tracked action happened.
        DiagnosticEvents.DiagnosticsEvent.Builder builder = DiagnosticEvents.DiagnosticsEvent.newBuilder()
                .setPlatform(platform)
                .setSdkVersion(deviceInfo.getSdkVersion())
                .setSdkVariant(deviceInfo.getSdkVariant().toProto())
                .setOsVersion(deviceInfo.getOsVersion())
                .setAppId(gameInfo.getGameId())
                .setAppVersion(gameInfo.getAppVersion())
                .setEventType(event)
                .setTimestamp(AdHelper.currentTimestamp())
                .setConfigurationResponseInstanceId(uuid)
                .setId(UUID.randomUUID().toString())
                .setSessionId(sessionInfo.service.sessionId);
        // The ad unit id is left unset when null; trackFailedToFindAdapter allows a null ad unit.
        if (instance != null) {
            builder.setAdUnitId(instance);
        }
        // The installation id is optional, and the field stays unset when none is known.
        String instanceId = gameInfo.getInstallationId();
        if (instanceId != null) {
            builder.setInstallationId(instanceId);
        }
        if (stringParams != null) {
            // empty values are not sent
            Iterator<Map.Entry<String, String>> stringIter = stringParams.entrySet().iterator();
            while (stringIter.hasNext()) {
                Map.Entry<String, String> entry = stringIter.next();
                // Entries with null or empty values are removed from the caller's own map, not
                // from a copy. Every tracker method in this class passes a map it built itself, so
                // nothing else sees the change. The string placeholders used elsewhere ("null",
                // "UNKNOWN") are non-empty and survive this filter.
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    stringIter.remove();
                }
            }
            // After filtering, a map that has become empty adds no string tags at all.
            if (stringParams.size() > 0) {
                builder.putAllStringTags(stringParams);
            }
        }
        // Int tags are not filtered. Unlike the string tags, they are passed on as given.
        if (intParams != null && intParams.size() > 0) {
            builder.putAllIntTags(intParams);
        }

        // Building the event, both casts and the send call share one catch. Any exception raised
        // from here on is logged and the event is dropped, so the tracked code path does not see
        // it. That includes a ClassCastException when config or httpClient is another
        // implementation. The builder chain above sits outside this try.
        try {
            DiagnosticEvents.DiagnosticsEvent dn = builder.build();
            String endpoint = ((ServiceEndpoints) config).endpointUrls.get(ServiceKinds.ServiceKind.DIAGNOSTICS);
            // With no DIAGNOSTICS endpoint configured, the URL is only the path
            // "/api/v2/diagnostic". The endpoint is looked up again for every event.
            String url = (endpoint == null ? "" : endpoint) + "/api/v2/diagnostic";
            ((HttpTracker) httpClient).sendAsync(dn.toByteArray(), url, new HttpCallbacks.HttpCallback() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed send is only logged at debug level. The event is not retried or
                    // kept.
                    MediationLogger.debug("Failed to send Diagnostic Event: " + event.toString());
                }

                @Override
                public void onSuccess(@NonNull Response response) {
                    MediationLogger.debug("Diagnostic Event: " + event.toString());
                    // The OkHttp response is closed so its connection is released. The body is
                    // never read.
                    response.close();
                }
            });
        } catch (Exception e) {
            MediationLogger.logErrorWithCause("Send Diagnostic Event Exception: ", e);
        }

    }

    public static void addAdapterParameters(Map<String, String> stringParams, String
            adapterParameter, Map<String, String> extraData) {
        for (Map.Entry<String, String> entry : extraData.entrySet()) {
            // Each key gets the given label and a space in front. Key "foo" with label
            // "ADAPTER_PARAMETER" becomes "ADAPTER_PARAMETER foo". Null or empty values are copied
            // as they are, and sendEvent removes them later. An existing entry with the same full
            // key is replaced.
            stringParams.put(adapterParameter + " " + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the two known usage types get prefixed names. Every other constant, including
     * UNKNOWN_USAGE_TYPE, becomes "USAGE_TYPE_UNKNOWN". A null argument throws
     * NullPointerException from the switch, so callers with a nullable usage type check it first.
     */
    public final String usageTypeName(Enums.UsageType adType) {
        switch (adType) {
            case TRADITIONAL:
                return "USAGE_TYPE_TRADITIONAL";
            case HEADER_BIDDER:
                return "USAGE_TYPE_HEADER_BIDDER";
            default:
                return "USAGE_TYPE_UNKNOWN";
        }
    }

    public final void addAdapterInfo(@NonNull Map<String, String> stringParams,
                                     @Nullable AdFormat details) {
        // The adapter registry is only consulted for a non-null network. With no network, all
        // three keys get placeholder text rather than being left out.
        AdapterSummary adapterInfo =  details != null ?
        MediationAdaptersManager.INSTANCE.getInfoForAdNetwork( details ) :
                null;

        stringParams.put("AD_NETWORK_NAME", details == null ? "UNKNOWN" : TrackingUtil.getAdPlatform(details));
        // The placeholder "null" is non-empty, so sendEvent keeps it. A real version that is an
        // empty string would be dropped there.
        stringParams.put("ADAPTER_VERSION", adapterInfo == null ? "null"
                : adapterInfo.getAdapterVersion());
        stringParams.put("AD_NETWORK_SDK_VERSION", adapterInfo == null ? "null"
                : adapterInfo.getAdNetworkSDKVersion());
    }


    public final void addScreenInfo(@NonNull Map<String, String> stringParams,
                                    @NonNull Map<String, Integer> intParams) {
        // Only banner events, and banner-format load failures, call this. Orientation and
        // conversion rate go in as string tags; width and height go in as int tags.
        stringParams.put("SCREEN_ORIENTATION", deviceInfo.getScreenOrientation().name());
        stringParams.put("PX_CONVERSION_RATE", String.valueOf(deviceInfo.getPxConversionRate()));
        intParams.put("SCREEN_WIDTH", deviceInfo.getScreenWidth());
        intParams.put("SCREEN_HEIGHT", deviceInfo.getScreenHeight());
    }
}
