package com.unity3d.mediation.waterfallservice;

import java.util.Map;

/**
 * Loads one line item through its adapter.
 *
 * @param <T> the ad type the adapter loads.
 */
@FunctionalInterface
public interface Waterfall<T> {
    void load(WaterfallCallback callback, Map<String, String> params);
}
