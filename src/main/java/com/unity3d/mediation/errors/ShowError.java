package com.unity3d.mediation.errors;

import com.unity3d.mediation.mediationadapter.errors.ShowError2;

/**
 * Reasons an ad unit failed to show.
 */
public enum ShowError {
    AD_NOT_LOADED,
    UNKNOWN;

    /**
     * @param error the show error reported by an adapter.
     * @return the show error reported to the app.
     */
    public static ShowError asShowError(ShowError2 error) {
        return error == ShowError2.AD_NOT_LOADED ? AD_NOT_LOADED : UNKNOWN;
    }
}
