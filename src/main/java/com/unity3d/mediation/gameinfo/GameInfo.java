package com.unity3d.mediation.gameinfo;

import androidx.annotation.NonNull;

/**
 * Identifies the game and its installation in requests and events.
 */
public interface GameInfo {
    /**
     * @return the game id given at initialization, or "" before it.
     */
    @NonNull
    String getGameId();

    String getInstallationId();

    /**
     * @return the app's version name, or "" when it has none.
     */
    @NonNull
    String getAppVersion();
}
