/*
 * Holds the identifiers GameInfo exposes: the app version is read once at construction, the
 * installation id is read from the shared SessionInfo on each call, and the game id stays empty
 * until setGameId stores one.
 */
package com.unity3d.mediation.gameinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.unity3d.mediation.SessionInfo;
import com.unity3d.mediation.logger.MediationLogger;

/**
 * Keeps the game id, the installation id and the app version.
 */
public class GameInfoStore implements GameInfo {
    @NonNull
    private final SessionInfo sessionInfo;

    @NonNull
    private final String appVersion;

    /**
     * Volatile so a game id set on one thread is seen by readers on others.
     */
    @NonNull
    private volatile String gameId = "";

    public GameInfoStore(@NonNull Context context, @NonNull SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        this.appVersion = readAppVersion(context);
    }

    public void setGameId(String gameId) {
        // Null is stored as an empty string, keeping getGameId non-null.
        this.gameId = gameId == null ? "" : gameId;
    }

    @NonNull
    @Override
    public String getGameId() {
        return gameId;
    }

    @Override
    public String getInstallationId() {
        return sessionInfo.installationId;
    }

    @NonNull
    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public static String readAppVersion(@NonNull Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing package or a null versionName both give an empty string.
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MediationLogger.warn("Unable to read the app version: " + e.getMessage());
            return "";
        }
    }
}
