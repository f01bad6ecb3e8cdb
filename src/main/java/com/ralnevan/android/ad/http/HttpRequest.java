/*
 * A mutable holder for the method and optional body, which BaseHttpClient.send reads when the
 * request runs.
 */
package com.ralnevan.android.ad.http;

import com.ralnevan.android.ad.http.entity.StringEntity;

public final class HttpRequest
{

    private String method;
    /**
     * Null means the request is sent without a body.
     */
    private StringEntity body;

    public final void setMethod(String method)
    {
        this.method = method;
    }

    public final String getMethod()
    {
        return method;
    }

    public final void setBody(StringEntity stringentity)
    {
        body = stringentity;
    }

    public final StringEntity getBody()
    {
        return body;
    }

}
