package com.dranenor.zwanooutils;

/**
 * Called on the main thread once a request ends. Any HTTP reply, including a status of 400 or
 * above, arrives in onSuccess; onFailure means no reply was read.
 */
public interface HttpRequestListener {
    void onSuccess(HttpRequest request, String responseBody);

    void onFailure(HttpRequest request, Throwable error);

    /**
     * This is called instead of onSuccess or onFailure when the task was cancelled.
     */
    void onCancelled(HttpRequest request);
}
