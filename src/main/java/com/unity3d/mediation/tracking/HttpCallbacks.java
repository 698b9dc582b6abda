/*
 * Declares the callback used for asynchronous HTTP sends: success receives the okhttp Response,
 * failure receives the exception.
 */
package com.unity3d.mediation.tracking;

import androidx.annotation.NonNull;

import okhttp3.Response;

public interface HttpCallbacks {
    interface HttpCallback {
        void onSuccess(@NonNull Response response);
        void onFailure(@NonNull Exception ex);
    }
}
