package com.unity3d.mediation.mediationadapter.ad;

/**
 * Marker of the listeners of ad events.
 */
public interface AdEventListener {
}
