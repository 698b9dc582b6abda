/*
 * Groups the four service kinds in a nested enum.
 */
package com.unity3d.mediation;

public interface ServiceKinds {
    enum ServiceKind {
        INSTANTIATION,
        TRACKING,
        DIAGNOSTICS,
        S2S
    }

}
