package com.ralnevan.android.ad.analytics;

import android.content.Context;

import com.ralnevan.android.ad.AnalyticsEvent;
import com.ralnevan.android.ad.base.AdConfig;
import com.ralnevan.android.ad.internal.AdIdHelper;
import com.ralnevan.android.ad.util.JwtSigner;
import com.ralnevan.android.ad.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenFactory
{

    /**
     * Returns the claims signed with the configured credentials secret, using HS256.
     */
    public static String createToken(Context context)
    {
        JSONObject jsonobject = buildClaims(context);
        Logger.info("EventBase", "getDuidObject = " + jsonobject);
        return JwtSigner.sign(jsonobject, AdConfig.getInstance(context).getSettings().getCredentials().getSecret(), "HS256");
    }

    private static JSONObject buildClaims(Context context)
    {
        String s = AdConfig.getInstance(context).getTokenId();
        // Milliseconds since the epoch, not seconds, stored as a double.
        double d = System.currentTimeMillis();
        String s1 = AdConfig.getInstance(context).getIssuer();
        String s2;
        if (AnalyticsEvent.isIDFACached())
            s2 = AnalyticsEvent.getCachedIDFA();
        else
            s2 = null;
        // Until the advertising id is cached, the token carries an empty "idfa". The fetch below
        // only benefits later tokens.
        if (s2 == null)
        {
            s2 = "";
            // Not cached yet: fetch it in the background so that later tokens can carry it.
            AdIdHelper.cacheAdvertisingId(context, new AdIdHelper.AdIdCallback() {

                @Override
                public final void onComplete()
                {
                }
            });
        }
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("jti", s);
            jsonobject.put("iat", d);
            jsonobject.put("iss", s1);
            jsonobject.put("idfa", s2);
        }
        catch (JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        return jsonobject;
    }

}
