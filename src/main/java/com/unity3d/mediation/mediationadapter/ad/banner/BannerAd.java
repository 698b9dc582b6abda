package com.unity3d.mediation.mediationadapter.ad.banner;

import android.view.View;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.ad.AdapterAd;
import com.unity3d.mediation.mediationadapter.ad.AdapterShowParameters;

/**
 * A banner ad; the adapter hands its view over in {@link #show}.
 */
public interface BannerAd extends AdapterAd<BannerEventListener, BannerAd.AttachListener> {

    interface AttachListener extends AdapterShowParameters {
        void onViewAttached(@NonNull View view);
    }
}
