package com.unity3d.mediation.mediationadapter.ad;

/**
 * Marker of what an adapter is handed to show an ad.
 */
public interface AdapterShowParameters {
}
