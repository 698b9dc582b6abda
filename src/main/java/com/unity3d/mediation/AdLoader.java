/*
 * Contract for loading an ad of type A from a waterfall configuration; the outcome is delivered
 * asynchronously through the LoadCallback rather than returned.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.waterfallservice.WaterfallConfig;

public interface AdLoader<A> {
    void load(@NonNull WaterfallConfig waterfall, @NonNull LoadCallback listener, @NonNull AdObjectData<A> config, @NonNull TrackingIdentifiers tracker, @NonNull String sessionId, @NonNull long remaining, int fill);
}
