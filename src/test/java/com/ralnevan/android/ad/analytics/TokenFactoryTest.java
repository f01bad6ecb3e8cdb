/*
 * Checks that TokenFactory.createToken builds a three-part HS256 token. It holds the manifest's
 * token id and issuer, the cached advertising id and an issue time in milliseconds, and is signed
 * with the manifest's secret. With no id cached, the token carries an empty id and a fetch of the
 * id starts.
 */
package com.ralnevan.android.ad.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralnevan.android.ad.AnalyticsEvent;
import com.ralnevan.android.ad.TestApp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenFactoryTest
{

    private Context context;

    @Before
    public void configure() throws Exception
    {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralnevan.android.ad.TOKEN_ID", "token-7");
        metaData.putString("com.ralnevan.android.ad.ISSUER", "publisher-3");
        metaData.putString("com.ralnevan.android.ad.SECRET", "s3cret");
        // The Play services version entry makes AdIdHelper treat Play services as present;
        // AdIdHelperTest shows that without it no id is cached.
        metaData.putInt("com.google.android.gms.version", 1);
        context = TestApp.configure(metaData);
    }

    /**
     * Recomputes the signature with the JDK's own HMAC and its base64url encoder without padding,
     * independently of JwtSigner.
     */
    private static String hmac(String secret, String data) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject decode(String part) throws Exception
    {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8));
    }

    @Test
    public void signsTheConfiguredClaimsWithTheSecret() throws Exception
    {
        AnalyticsEvent.setCachedIDFA("cached-id");
        long before = System.currentTimeMillis();
        // A limit of -1 keeps trailing empty strings, so a token ending in a dot would still give
        // three parts and then fail the signature check.
        String[] parts = TokenFactory.createToken(context).split("\\.", -1);
        assertEquals(3, parts.length);
        assertEquals("HS256", decode(parts[0]).getString("alg"));
        JSONObject claims = decode(parts[1]);
        assertEquals("token-7", claims.getString("jti"));
        assertEquals("publisher-3", claims.getString("iss"));
        assertEquals("cached-id", claims.getString("idfa"));
        long iat = claims.getLong("iat");
        // iat is compared with currentTimeMillis, so it is in milliseconds, not seconds.
        assertTrue(iat >= before && iat <= System.currentTimeMillis());
        assertEquals(hmac("s3cret", parts[0] + "." + parts[1]), parts[2]);
        // A different key must give a different signature.
        assertNotEquals(hmac("other", parts[0] + "." + parts[1]), parts[2]);
    }

    @Test
    public void withNoIdCachedTheTokenHasAnEmptyIdAndTheFetchStarts() throws Exception
    {
        String[] parts = TokenFactory.createToken(context).split("\\.", -1);
        assertEquals("", decode(parts[1]).getString("idfa"));
        // createToken started the id fetch by itself; waiting here proves that no second call is
        // needed.
        TestApp.idleUntil(AnalyticsEvent::isIDFACached);
        assertEquals(AdvertisingIdClient.ID, AnalyticsEvent.getCachedIDFA());
    }

}
