/*
 * Keeps a process-wide list of impression listeners and calls each one, in subscription order and
 * on the publishing thread, for every published impression.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each impression to the app's subscribers.
 */
public final class ImpressionEventPublisher {
    /**
     * Copy-on-write, so publish iterates a snapshot: subscribing or unsubscribing during a publish
     * neither throws nor changes that publish. A listener added twice is called twice, and
     * unsubscribe removes only one occurrence.
     */
    private static final List<IImpressionListener> listeners = new CopyOnWriteArrayList<>();

    private ImpressionEventPublisher() {
    }

    public static void subscribe(@NonNull IImpressionListener listener) {
        listeners.add(listener);
    }

    public static void unsubscribe(@NonNull IImpressionListener listener) {
        listeners.remove(listener);
    }

    public static void publish(@NonNull String adUnitId, @Nullable ImpressionData impressionData) {
        // An exception thrown by a listener propagates out of publish, and the listeners after it
        // are not called.
        for (IImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
