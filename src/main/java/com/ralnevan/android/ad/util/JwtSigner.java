/*
 * Builds an HS256-signed JWT. The header and the claims are serialized to JSON, base64url-encoded
 * and joined with a dot, and that text is signed with an HMAC keyed by the secret.
 */
package com.ralnevan.android.ad.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes compact JSON Web Signatures: header.payload.signature, each part base64url without padding.
 */
public final class JwtSigner
{

    /**
     * URL-safe alphabet, with no trailing '=' and no line breaks, so the token fits in a header or
     * a URL.
     */
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Signs the claims with HMAC-SHA256 ("HS256") over the secret's UTF-8 bytes.
     */
    public static String sign(JSONObject claims, String secret, String alg)
    {
        // Any other algorithm fails at once rather than producing a header that names one
        // algorithm and a signature made with another.
        if (!"HS256".equals(alg))
            throw new IllegalArgumentException("Unsupported JWS algorithm: " + alg);
        try
        {
            JSONObject header = new JSONObject();
            header.put("alg", alg);
            header.put("typ", "JWT");
            String signingInput = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signingInput + "." + encode(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        }
        catch (JSONException | GeneralSecurityException exception)
        {
            // Wrapped as an unchecked exception, so callers need no catch clause.
            throw new IllegalStateException("Could not sign the token", exception);
        }
    }

    private static String encode(byte[] bytes)
    {
        return Base64.encodeToString(bytes, BASE64URL);
    }

}
