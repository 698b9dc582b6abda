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
    void logEvent(@NonNull String methodName);

    void trackCount(@NonNull String methodName, @NonNull String placementId,
                      @NonNull String usageType, int latencyMS);

    void logEventWithCount(@NonNull String methodName, @NonNull String errorData, int count);

    void trackAdState(@NonNull String placementId, @Nullable AdFormat adFormat,
                      @Nullable Enums.UsageType usageType,
                      @Nullable AdState isSuccess, @Nullable EventData eventData);

    void trackAdLoadTime(@NonNull ProtoAdFormat protoAdFormat, @NonNull String placementId, @NonNull String adapterNetwork,
                         @NonNull AdFormat adFormat, @NonNull Enums.UsageType usageType, long adState);

    void trackFlow(@NonNull ProtoAdFormat protoAdFormat,@NonNull String placementId, @Nullable EventData eventData);

    void trackProgress(@NonNull ProtoAdFormat protoAdFormat, @NonNull String placementId, int eventData, int priorError, @Nullable EventData eventData2);

    void trackStateChange(@NonNull String placementId, @NonNull String adapterNetwork,
                          @Nullable AdState usageType, @Nullable EventData message);

    void trackErrorWithExtras(@NonNull String name, @NonNull AdFormat adFormat, Map<String, String> data,
                              long code, String message, MediationError error);

    void trackCompletion(@NonNull ProtoAdFormat protoAdFormat, @NonNull String placementId, @NonNull String adapterName,
                         @NonNull AdFormat adFormat,
                         @NonNull String message, @NonNull Enums.UsageType usageType,
                         long counter, @Nullable EventData eventData);

    void trackStateTransition(@NonNull String placementId, @NonNull String adapterName,
                              @Nullable String state, @Nullable Enums.UsageType usageType,
                              @Nullable AdFormat adFormat,
                              @NonNull AdState adState, @Nullable EventData screen);

    void trackSessionTime(@NonNull String placementId, @NonNull AdFormat adapterName,
                          long stateLoad, @NonNull InitializationState adState);

    void trackDimensions(@NonNull String placementId, @NonNull String adapterName,
                         @NonNull String value1, int value2, int value3);

    void trackFailureDetail(@NonNull String key, @NonNull ProtoAdFormat status,
                            @NonNull String errorMessage,
                            @NonNull String latency, @NonNull AdFormat adFormat,
                            @NonNull com.unity3d.mediation.mediationadapter.errors.AdError failure, @NonNull String failureMessage,
                            long value, @Nullable EventData countPerSource);

    void trackUsage(@NonNull String username, @NonNull AdFormat adFormat,
                    @NonNull Map<String, String>extras, @NonNull Enums.UsageType screen);

    void trackWithExtras(@NonNull String username, @NonNull AdFormat message,
                         @NonNull Map<String, String>extras, @NonNull long screen);

    void logAdapterInit(@NonNull Class<?> placementId, @Nullable String adFormat, @Nullable String errorMessage, @NonNull AdFormat screen);

    void logLoadStart(@NonNull String adUnitId);

    void trackShowFailure(@NonNull String placementId, @NonNull AdFormat adFormat,
                      @NonNull InitializationState initializationState, @NonNull AdapterError error,
                      @NonNull String instanceId, long timeStart);

    void trackAdError(@NonNull ProtoAdFormat placementId, @NonNull String adapterName,
                 @NonNull String instanceId, @NonNull String adUnitId,
                 @NonNull AdFormat message, @NonNull Enums.UsageType screen,
                 @NonNull AdError screenId, @NonNull String requestId);

    void trackLoadFailure(@NonNull ProtoAdFormat placementId, @NonNull String adapterName,
                          @NonNull String instanceId, @NonNull String adUnitId,
                          @NonNull AdFormat message, @NonNull Enums.UsageType screen,
                          @NonNull ShowError2 screenId, @NonNull String state);

    void trackLoadStart(@NonNull String placementId, @NonNull String adapterName,
                        @NonNull AdFormat message, @NonNull String instanceId,
                        @NonNull String screen);

    void trackLoadFailureTime(@NonNull ProtoAdFormat placementId,
                              @NonNull String instanceId,
                              @NonNull String iabFormat, @NonNull LoadError latencyMs, long objectHashCode, @Nullable EventData adUnitInstanceId);

    void trackSessionTimeFailed(@NonNull String adUnitId, @Nullable String errorMessage);

    void trackLatency(@NonNull String name, @NonNull String value1, @NonNull String value2,
                     @NonNull String value3, int count);

    void trackAdStateChange(@NonNull String placementId, @Nullable String adapterName,
                                @Nullable AdFormat adFormat, @Nullable Enums.UsageType usageType,
                                @Nullable AdState adState, @Nullable EventData eventData);

    void trackUsageDetail(@NonNull String placementId, @NonNull String adapterName,
                           @NonNull AdFormat adFormat, @NonNull Enums.UsageType usageType,
                           @NonNull String message, @Nullable EventData eventData);

    void setDebugMode(boolean adapterCanonicalName);

    class EventData {
        public final Map<String, String> stringParams = new HashMap<String, String>();
        public final Map<String, Integer> intParams = new HashMap<>();
    }
}
