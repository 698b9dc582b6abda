package com.unity3d.mediation.waterfallservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The line items of one waterfall, in the order they are tried.
 */
public class WaterfallConfig {
    public final String id;
    public final List<LineItem> lineItems;

    public WaterfallConfig(Builder builder) {
        this.id = builder.waterfallId;
        this.lineItems = new ArrayList<>(builder.lineItems);
    }

    public static class Builder {
        public String waterfallId;
        public final List<LineItem> lineItems = new ArrayList<>();
    }
}
