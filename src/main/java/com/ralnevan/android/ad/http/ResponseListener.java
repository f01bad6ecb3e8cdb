/*
 * Callbacks for one HTTP exchange; BaseHttpClient calls one of them for each request.
 */
package com.ralnevan.android.ad.http;

/**
 * Told on the main thread how a request sent by BaseHttpClient ended.
 */
public interface ResponseListener
{

    void onSuccess(String body);

    /**
     * The body is the one the server sent with an error status, or null when no reply came.
     */
    void onFailure(Throwable throwable, String body);
}
