package com.unity3d.mediation.ad;

import com.unity3d.mediation.errors.ShowError;

/**
 * Told when an ad unit could not be shown.
 */
public interface AdShowListener {
    void onAdFailedShow(ShowError error, String message);
}
