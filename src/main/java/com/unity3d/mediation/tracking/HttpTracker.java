package com.unity3d.mediation.tracking;

import com.unity3d.mediation.logger.MediationLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTracker implements HttpCallbacks{
    /**
     * Shared client. sendSync derives a per-call client from it with newBuilder, which keeps the
     * same connection pool and dispatcher.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Executes a synchronous HTTP POST request to the specified diagnostic url,
     * using requestTimeout (milliseconds) as the call timeout.
     * Returns null if the diagnostic url is null or empty.
     */
    public Response sendSync(byte[] data, String diagnosticUrl, int retryAttemptLimit, long requestTimeout) throws IOException {
        // Early guard return if the diagnostic url is null or empty
        if (diagnosticUrl == null || diagnosticUrl.isEmpty()) {
            MediationLogger.logError("Diagnostic url is null or missing for sending request.");
            // Returns null instead of throwing, so callers must check for null before reading a
            // response.
            return null;
        }

        // Build request object
        Request request;
        RequestBody body = RequestBody.create(data, MediaType.parse("application/protobuf; charset=utf-8"));
        // url() throws IllegalArgumentException for a malformed url, and here that exception
        // propagates to the caller.
        request = new Request.Builder().url(diagnosticUrl).post(body).build();

        // Rebuild the client call with modified request timeout
        OkHttpClient callClient = httpClient
                .newBuilder()
                .callTimeout(requestTimeout, TimeUnit.MILLISECONDS)
                .build();

        // Perform the synchronous HTTP post to the diagnostic server endpoint
        Response response = callClient.newCall(request).execute();
        // The caller owns the response and must close it to release the connection. callTimeout
        // spans the whole call, so 5000 cancels it after 5 seconds.
        return response;
    }

    /**
     * Reports an empty or malformed url through callback.onFailure rather than throwing.
     */
    public void sendAsync(byte[] data, String diagnosticUrl, final HttpCallbacks.HttpCallback callback){
        if (!diagnosticUrl.isEmpty() && !diagnosticUrl.equals("")) {
            RequestBody body = RequestBody.create(data, MediaType.parse("application/protobuf; charset=utf-8"));
            try {
                Request request = new Request.Builder().url(diagnosticUrl).post(body).build();
                // Both callbacks run on OkHttp dispatcher threads, not on the caller's thread. Any
                // HTTP response, including a non-2xx status, arrives through onSuccess.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The callback receives the response and must close it.
                        callback.onSuccess(response);
                    }
                });
            } catch (IllegalArgumentException e) {
                // For a malformed url, the failure is delivered to the callback before the info
                // log is written.
                callback.onFailure(e);
                MediationLogger.info("Url is invalid for sending event. " + e);
            }
        } else {
            final IllegalArgumentException ex = new IllegalArgumentException("Url is missing in HttpClient.");
            MediationLogger.warn(ex.getMessage());
            callback.onFailure(ex);
        }
    }

}
