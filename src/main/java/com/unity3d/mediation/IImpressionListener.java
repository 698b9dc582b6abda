package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told of each impression; the data is null unless the ad unit enables impression reporting.
 */
public interface IImpressionListener {
    void onImpression(@NonNull String adUnitId, @Nullable ImpressionData impressionData);
}
