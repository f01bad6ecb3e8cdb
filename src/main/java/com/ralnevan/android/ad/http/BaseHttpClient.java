/*
 * Runs one HTTP exchange per send call on an AsyncTask. The request's method, the user agent and
 * an optional body go out on a background thread, the response or error body is read as UTF-8, and
 * onPostExecute hands the outcome to the ResponseListener. The user agent and URL are set on the
 * client beforehand and are shared by every later send. A request that completes, or fails with an
 * IOException, ends in one listener call.
 */
package com.ralnevan.android.ad.http;

import android.os.AsyncTask;

import com.ralnevan.android.ad.http.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests to the endpoint given by setUrl with HttpURLConnection, off the main thread, and
 * tells the listener on the main thread how each one ended.
 */
public class BaseHttpClient
{

    private String userAgent;
    private String url;

    public final void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * A 2xx reply reaches onSuccess with its body. Any other status reaches onFailure with an
     * exception naming the status and the body; no reply at all reaches onFailure with a null body.
     */
    protected final void send(final HttpRequest httprequest, final ResponseListener responselistener)
    {
        // The URL is read now, so a setUrl call made after send does not change a request that is
        // already queued.
        final String endpoint = url;
        (new AsyncTask<Void, Void, Void>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible to the main thread.
            private String body;
            private Throwable failure;

            @Override
            protected final Void doInBackground(Void... params)
            {
                HttpURLConnection httpurlconnection = null;
                try
                {
                    httpurlconnection = (HttpURLConnection)new URL(endpoint).openConnection();
                    httpurlconnection.setRequestMethod(httprequest.getMethod());
                    httpurlconnection.setRequestProperty("User-Agent", userAgent);
                    StringEntity stringentity = httprequest.getBody();
                    // Output is switched on only when there is a body, so a request without one
                    // writes nothing.
                    if (stringentity != null)
                    {
                        httpurlconnection.setDoOutput(true);
                        OutputStream outputstream = httpurlconnection.getOutputStream();
                        outputstream.write(stringentity.getContent());
                        outputstream.close();
                    }
                    int status = httpurlconnection.getResponseCode();
                    if (status >= 200 && status < 300)
                    {
                        body = read(httpurlconnection.getInputStream());
                    } else
                    {
                        // An error status sets failure even when the error body reads cleanly, so
                        // the listener gets onFailure with that body; getErrorStream can return
                        // null, which gives a null body.
                        body = read(httpurlconnection.getErrorStream());
                        failure = new IOException("HTTP status " + status + " from " + endpoint);
                    }
                }
                catch (IOException ioexception)
                {
                    // Covers a failed connection and a failed read alike; body is never assigned
                    // on this path, so onFailure receives null.
                    failure = ioexception;
                }
                finally
                {
                    if (httpurlconnection != null)
                        httpurlconnection.disconnect();
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Void result)
            {
                if (failure == null)
                    responselistener.onSuccess(body);
                else
                    responselistener.onFailure(failure, body);
            }
        }).execute();
    }

    private static String read(InputStream inputstream) throws IOException
    {
        if (inputstream == null)
            return null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try
        {
            for (int count; (count = inputstream.read(buffer)) != -1;)
                bytearrayoutputstream.write(buffer, 0, count);
        }
        finally
        {
            inputstream.close();
        }
        return bytearrayoutputstream.toString("UTF-8");
    }

}
