/*
 * Hands work to the main thread; SdkInitializer posts user-facing initialization callbacks through
 * it.
 */
package com.unity3d.mediation;

public interface MainThreadRunner {
    void post(Runnable runnable);
}
