/*
 * Immutable description of one waterfall entry: the adapter format to load, its parameters,
 * timeout, revenue data, placement, priority and usage type. The mutable Builder collects values
 * on top of defaults. The constructor copies them out through the Builder's static getters.
 */
package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;

import java.util.HashMap;
import java.util.Map;

public class LineItem {
    public final String name;
    public final AdFormat adapterType;
    public final Map<String, String> params;
    public final long timeoutMillis;
    public final String currency;
    public final Enums.PubRevAccuracy revenueAccuracy;
    public final String placement;
    public final long revenueInMicros;
    public final Enums.LineItemPriority priority;
    public final Enums.UsageType usageType;

    /**
     * Reads every field from the builder at construction, so changing or reusing the builder
     * afterwards leaves this line item unchanged.
     */
    public LineItem(Builder builder) {
        this.name = Builder.getName(builder);
        this.adapterType = Builder.getAdapterType(builder);
        // Copies the map, so later changes to the Builder's params do not reach this line item.
        this.params = new HashMap<>(Builder.getParams(builder));
        this.timeoutMillis = Builder.getTimeoutMillis(builder);
        // the expiry value is read but not kept
        Builder.getExpiryMillis(builder);
        this.revenueInMicros = Builder.getRevenueInMicros(builder);
        this.currency = Builder.getCurrency(builder);
        this.revenueAccuracy = Builder.getRevenueAccuracy(builder);
        this.placement = Builder.getPlacement(builder);
        this.priority = Builder.getPriority(builder);
        this.usageType = Builder.getUsageType(builder);
    }

    public static class Builder {
        public String name = "";
        public AdFormat adapterType = AdFormat.UNKNOWN;
        public Map<String, String> params = new HashMap<>();
        /**
         * Defaults to 30000 ms, that is 30 seconds; WaterfallService skips any line item whose
         * timeout is negative.
         */
        public long timeoutMillis = 30000L;
        /**
         * Unset numeric fields default to 0, and revenueAccuracy and priority default to null,
         * which the constructor passes through unchecked.
         */
        public long expiryMillis;
        public long revenueInMicros;
        public String currency = "";
        public Enums.PubRevAccuracy revenueAccuracy;
        public String placement = "";
        public Enums.LineItemPriority priority;
        public Enums.UsageType usageType = Enums.UsageType.UNKNOWN_USAGE_TYPE;

        public static String getName(Builder builder) {
            return builder.name;
        }

        public static AdFormat getAdapterType(Builder builder) {
            return builder.adapterType;
        }

        public static long getTimeoutMillis(Builder builder) {
            return builder.timeoutMillis;
        }

        /**
         * Returns a raw Map, which the constructor copies into a typed HashMap; a null params here
         * would make that copy throw a NullPointerException.
         */
        public static Map getParams(Builder builder) {
            return builder.params;
        }

        public static long getExpiryMillis(Builder builder) {
            return builder.expiryMillis;
        }

        public static long getRevenueInMicros(Builder builder) {
            return builder.revenueInMicros;
        }

        public static String getCurrency(Builder builder) {
            return builder.currency;
        }

        public static Enums.PubRevAccuracy getRevenueAccuracy(Builder builder) {
            return builder.revenueAccuracy;
        }

        public static String getPlacement(Builder builder) {
            return builder.placement;
        }

        public static Enums.LineItemPriority getPriority(Builder builder) {
            return builder.priority;
        }

        public static Enums.UsageType getUsageType(Builder builder) {
            return builder.usageType;
        }
    }
}
