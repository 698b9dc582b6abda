package com.unity3d.mediation.mediationadapter.ad;

/**
 * Marker of the listeners an adapter reports a load to.
 */
public interface AdapterLoadListener {
}
