package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.AdEventListener;

/**
 * Listener for banner ad events.
 */
public interface BannerAdListener extends AdEventListener {
}
