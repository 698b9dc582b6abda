/*
 * Converts a configuration response into a WaterfallConfig. build() copies the waterfall id and
 * turns each line item of the response, in list order, into a LineItem. Each LineItem carries the
 * network type, revenue, currency, accuracy, name, priority, usage type, parameters and a load
 * timeout. A null configuration gives a waterfall with a null id and no line items.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.waterfallservice.LineItem;
import com.unity3d.mediation.waterfallservice.WaterfallConfig;

import java.util.ArrayList;

/**
 * Converts the configuration response into a Waterfall.
 */
public class WaterfallBuilder {
    public final Sdk.ConfigurationResponse configuration;
    public WaterfallConfig.Builder waterfallBuilder;

    /**
     * Creates a builder using the given configuration.
     *
     * @param configuration The configuration response.
     */
    public WaterfallBuilder(Sdk.ConfigurationResponse configuration) {
        this.configuration = configuration;
        this.waterfallBuilder = new WaterfallConfig.Builder();
    }

    /**
     * @return A new Waterfall built from the Configuration Response data.
     */
    public WaterfallConfig build() {

        // A fresh builder per call stops repeated build() calls from adding the same line items
        // twice.
        waterfallBuilder = new WaterfallConfig.Builder();
        String waterfallId = null;
        if (configuration != null) {
            Sdk.ConfigurationResponse.Waterfall waterfall = configuration.getAdUnit().getWaterfall();
            if (waterfall != null) {
                waterfallId = waterfall.getWaterfallId();
            }
        }
        waterfallBuilder.waterfallId = waterfallId;

        ArrayList<LineItem> items = new ArrayList<>();
        if (configuration != null) {
            Sdk.ConfigurationResponse.AdUnit adUnit = configuration.getAdUnit();
            if (adUnit != null) {
                for (Sdk.ConfigurationResponse.LineItem lineItem : adUnit.getWaterfall().getLineItemsList()) {
                    LineItem.Builder builder = new LineItem.Builder();
                    builder.name = lineItem.getLineItemId();
                    // The network enum is mapped to the adapter type used by the waterfall.
                    builder.adapterType = AdHelper.toAdapterType(lineItem.getAdNetwork());
                    builder.revenueInMicros = lineItem.getPubRevPerImpressionInMicros();
                    builder.currency = lineItem.getPubRevCurrency();
                    builder.revenueAccuracy = lineItem.getPubRevAccuracy();
                    builder.placement = lineItem.getLineItemName();
                    builder.priority = lineItem.getLineItemPriorityType();
                    builder.usageType = lineItem.getLineItemUsageType();
                    // Server parameters are copied into the builder's own map.
                    builder.params.putAll(lineItem.getItemParametersMap());
                    long loadTimeoutInMilliseconds = lineItem.getLoadTimeoutInMilliseconds();
                    // A timeout of 0 is treated as unset and replaced by 30000 ms; for example, 0
                    // becomes 30000 while 5000 stays 5000.
                    if (loadTimeoutInMilliseconds == 0L) {
                        loadTimeoutInMilliseconds = 30000L;
                    }
                    builder.timeoutMillis = loadTimeoutInMilliseconds;
                    items.add(new LineItem(builder));
                }
            }
        }

        waterfallBuilder.lineItems.addAll(items);
        return new WaterfallConfig(waterfallBuilder);
    }
}
