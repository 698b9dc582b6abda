package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;

/**
 * Follows a waterfall through its line items.
 *
 * @param <T> the ad type the waterfall loads.
 */
public interface WaterfallListener<T> {
    default void onLineItemLoadStarted(String lineItemId, AdFormat adNetwork, Enums.UsageType usageType) {
    }

    void onLineItemLoaded(T ad, String lineItemId, AdFormat adNetwork, LineItem lineItem, Enums.UsageType usageType);

    void onLineItemLoadFailed(String lineItemId, AdFormat adNetwork, Enums.UsageType usageType);

    void onWaterfallFailed(LoadError error, String message);
}
