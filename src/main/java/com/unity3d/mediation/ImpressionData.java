/*
 * Holds an immutable snapshot of one impression. The nested Builder's public fields are set
 * directly, and each build copies all seventeen of them into a new ImpressionData whose getters
 * only return them. Because build copies, later changes to the builder do not alter instances
 * already built, so one builder can produce several snapshots.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;

/**
 * What the app learns of one impression: the ad unit, the line item that filled it and its revenue.
 */
public final class ImpressionData {
    private final String currency;
    /**
     * revenue and revenueInMicros are copied as set on the builder; neither is computed from the
     * other here.
     */
    private final double revenue;
    private final long revenueInMicros;
    private final String adSourceName;
    private final String lineItemId;
    private final String lineItemName;
    private final String lineItemPriority;
    private final String adSourceInstance;
    private final String adUnitId;
    private final String adUnitName;
    private final String adUnitFormat;
    private final String appVersion;
    private final String country;
    private final String instanceId;
    private final String revenueAccuracy;
    private final String impressionId;
    private final String timestamp;

    /**
     * Private, so instances come only from Builder.build. A builder field never set arrives as
     * null, or as 0 for the two numeric fields.
     */
    private ImpressionData(Builder builder) {
        currency = builder.currency;
        revenue = builder.revenue;
        revenueInMicros = builder.revenueInMicros;
        adSourceName = builder.adSourceName;
        lineItemId = builder.lineItemId;
        lineItemName = builder.lineItemName;
        lineItemPriority = builder.lineItemPriority;
        adSourceInstance = builder.adSourceInstance;
        adUnitId = builder.adUnitId;
        adUnitName = builder.adUnitName;
        adUnitFormat = builder.adUnitFormat;
        appVersion = builder.appVersion;
        country = builder.country;
        instanceId = builder.instanceId;
        revenueAccuracy = builder.revenueAccuracy;
        impressionId = builder.impressionId;
        timestamp = builder.timestamp;
    }

    public String getCurrency() {
        return currency;
    }

    public double getRevenue() {
        return revenue;
    }

    public long getRevenueInMicros() {
        return revenueInMicros;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public String getLineItemName() {
        return lineItemName;
    }

    public String getLineItemPriority() {
        return lineItemPriority;
    }

    public String getAdSourceInstance() {
        return adSourceInstance;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getAdUnitFormat() {
        return adUnitFormat;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCountry() {
        return country;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getRevenueAccuracy() {
        return revenueAccuracy;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Filled while an ad loads and shows; each {@link #build()} takes a copy.
     */
    public static class Builder {
        /**
         * Public, mutable and unchecked, so any field may be null when build is called; a field
         * that was never set keeps its Java default.
         */
        public String currency;
        public double revenue;
        public long revenueInMicros;
        public String adSourceName;
        public String lineItemId;
        public String lineItemName;
        public String lineItemPriority;
        public String adSourceInstance;
        public String adUnitId;
        public String adUnitName;
        public String adUnitFormat;
        public String appVersion;
        public String country;
        public String instanceId;
        public String revenueAccuracy;
        public String impressionId;
        public String timestamp;

        /**
         * Stores the enum constant's name() rather than the constant, so getAdUnitFormat returns a
         * string; a null format throws NullPointerException. Returns this so calls can be chained.
         */
        public Builder setAdUnitFormat(Enums.AdUnitFormat format) {
            adUnitFormat = format.name();
            return this;
        }

        /**
         * Takes the builder's current values; the builder stays usable afterwards.
         */
        public ImpressionData build() {
            return new ImpressionData(this);
        }
    }
}
