/*
 * Builds a signed token for analytics requests. buildClaims gathers a token id, the current time,
 * the issuer and the cached advertising id from AdConfig and AnalyticsEvent, and createToken signs
 * those claims with HS256 and the configured secret.
 */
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

    public static String createToken(Context context)
    {
        JSONObject claims = buildClaims(context);
        Logger.info("EventBase", "getDuidObject = " + claims);
        // The claims are signed exactly as built, so a token made before the advertising id is
        // cached carries an empty idfa claim.
        return JwtSigner.sign(claims, AdConfig.getInstance(context).getSettings().getCredentials().getSecret(), "HS256");
    }

    private static JSONObject buildClaims(Context context)
    {
        String tokenId = AdConfig.getInstance(context).getTokenId();
        // Milliseconds since the epoch held as a double, so the iat claim is a JSON number in
        // milliseconds.
        double issuedAt = System.currentTimeMillis();
        String issuer = AdConfig.getInstance(context).getIssuer();
        String idfa;
        if (AnalyticsEvent.isIDFACached())
            idfa = AnalyticsEvent.getCachedIDFA();
        else
            idfa = null;
        if (idfa == null)
        {
            idfa = "";
            // Not cached yet: fetch it in the background so that later tokens can carry it.
            AdIdHelper.cacheAdvertisingId(context, new AdIdHelper.AdIdCallback() {

                @Override
                public final void onComplete()
                {
                }
            });
        }
        JSONObject claims = new JSONObject();
        try
        {
            claims.put("jti", tokenId);
            claims.put("iat", issuedAt);
            claims.put("iss", issuer);
            claims.put("idfa", idfa);
        }
        catch (JSONException jsonexception)
        {
            // put only throws here for a non-finite double, which a clock reading never is; if it
            // did, the claims added so far would still be returned.
            jsonexception.printStackTrace();
        }
        return claims;
    }

}
