/*
 * Asynchronous load result: the loaded ad with the line item it came from, or an error with its
 * message.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.waterfallservice.LineItem;

public interface LoadCallback<A> {
    void onLoaded(A ad, LineItem lineItem);
    void onFailed(LoadError error, String message);
}
