/*
 * Snapshots the installation and session identifiers from their singletons once, when an instance
 * is created.
 */
package com.unity3d.mediation;

import com.unity3d.services.identifiers.InstallationId;
import com.unity3d.services.identifiers.SessionId;

public final class SessionInfo {

    public final String installationId = InstallationId.INSTANCE.getId();
    public final String sessionId = SessionId.INSTANCE.getId();

}
