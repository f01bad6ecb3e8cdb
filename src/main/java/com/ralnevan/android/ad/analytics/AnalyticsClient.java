/*
 * Sends one analytics event as a JSON POST through the inherited HTTP client and turns the outcome
 * into one AnalyticsCallback call. Success comes when the server's JSON reply says so. A server
 * error with an AdError code comes when the request cannot be built or the reply is negative or
 * unreadable. A failure carrying the transport's Throwable comes when the request itself fails.
 */
package com.ralnevan.android.ad.analytics;

import com.ralnevan.android.ad.base.AdError;
import com.ralnevan.android.ad.http.BaseHttpClient;
import com.ralnevan.android.ad.http.HttpRequest;
import com.ralnevan.android.ad.http.ResponseListener;
import com.ralnevan.android.ad.http.entity.StringEntity;
import com.ralnevan.android.ad.util.ErrorCode;
import com.ralnevan.android.ad.util.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsClient
    extends BaseHttpClient
{

    public AnalyticsClient()
    {
        setUserAgent("native-ad-android/0.4.1");
    }

    public final void sendEvent(JSONObject event, final AnalyticsCallback analyticscallback)
    {
        try {
            HttpRequest httprequest = new HttpRequest();
            httprequest.setBody(new StringEntity(event.toString()));
            httprequest.setMethod("POST");
            send(httprequest, new ResponseListener() {

                @Override
                public final void onSuccess(String body)
                {
                    try {
                        // getBoolean throws JSONException when the key is missing or the value is
                        // neither a boolean nor the string true or false, so such replies reach
                        // the catch below as SERVER_UNEXPECTED_RESPONSE. A readable false gives
                        // SERVER_ERROR.
                        if (new JSONObject(body).getBoolean("success"))
                            analyticscallback.onSuccess();
                        else
                            analyticscallback.onServerError(new AdError(ErrorCode.SERVER_ERROR));
                    } catch (JSONException e) {
                        Logger.error("AnalyticsHttpClient", "fail to parse the response to JSON Object from the server response: " + body);
                        analyticscallback.onServerError(new AdError(ErrorCode.SERVER_UNEXPECTED_RESPONSE));
                    }
                }

                @Override
                public final void onFailure(Throwable throwable, String body)
                {
                    Logger.debug("AnalyticsHttpClient", "onFailure called with responseBody: " + body, throwable);
                    // Transport failures skip AdError and hand the raw Throwable to the caller;
                    // the response body is only logged.
                    analyticscallback.onFailure(throwable);
                }
            });
        }
        catch (UnsupportedEncodingException unsupportedencodingexception)
        {
            // Reached when the try block throws UnsupportedEncodingException, so the caller hears
            // BAD_REQUEST as a server error synchronously, on the calling thread, before sendEvent
            // returns.
            analyticscallback.onServerError(new AdError(ErrorCode.BAD_REQUEST));
        }
    }


    public interface AnalyticsCallback
    {

        void onSuccess();

        void onServerError(AdError aderror);

        void onFailure(Throwable throwable);
    }

}
