/*
 * Reads the library's settings from the app manifest's meta-data once and serves them from a
 * process-wide singleton. The first getInstance call builds it from that context's package info,
 * and every later call returns the same object, so the values stay as first read. A missing or
 * unreadable meta-data bundle is logged and treated as empty, so the strings come back null and
 * debug mode comes back false.
 */
package com.ralnevan.android.ad.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.android.ad.util.Logger;

/**
 * The library's configuration, read once from the <meta-data> entries of the app's manifest.
 */
public final class AdConfig
{

    /**
     * Wraps the shared secret; only code in this package can create one.
     */
    public static final class Credentials
    {

        private final String secret;

        Credentials(String secret)
        {
            this.secret = secret;
        }

        public final String getSecret()
        {
            return secret;
        }
    }

    public static final class Settings
    {

        private final Credentials credentials;

        Settings(Credentials credentials)
        {
            this.credentials = credentials;
        }

        public final Credentials getCredentials()
        {
            return credentials;
        }
    }

    /**
     * Null until the first getInstance call; that method is synchronized, so only one instance is
     * ever built.
     */
    private static AdConfig instance = null;
    private final String tokenId;
    private final String issuer;
    private final boolean debugMode;
    private final Settings settings;

    private AdConfig(Context context)
    {
        Bundle bundle = null;
        try
        {
            // Without GET_META_DATA, metaData is null.
            ApplicationInfo applicationinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            bundle = applicationinfo.metaData;
        }
        catch (PackageManager.NameNotFoundException namenotfoundexception)
        {
            Logger.error("AdConfig", "Could not read the app's meta data: " + namenotfoundexception.getMessage());
        }
        if (bundle == null)
        {
            Logger.error("AdConfig", "No meta data: the token id, issuer and secret are not set");
            // An empty bundle keeps the reads below working: getString gives null and getBoolean
            // gives false for each missing key.
            bundle = new Bundle();
        }
        tokenId = bundle.getString("com.ralnevan.android.ad.TOKEN_ID");
        issuer = bundle.getString("com.ralnevan.android.ad.ISSUER");
        // A value stored under this key with another type, such as the string "true", also reads
        // as false.
        debugMode = bundle.getBoolean("com.ralnevan.android.ad.DEBUG");
        settings = new Settings(new Credentials(bundle.getString("com.ralnevan.android.ad.SECRET")));
    }

    /**
     * Created once, from the first context passed; later contexts are ignored.
     */
    public static synchronized AdConfig getInstance(Context context)
    {
        if (instance == null)
            instance = new AdConfig(context);
        return instance;
    }

    public final String getTokenId()
    {
        return tokenId;
    }

    public final String getIssuer()
    {
        return issuer;
    }

    public final boolean isDebugMode()
    {
        return debugMode;
    }

    public final Settings getSettings()
    {
        return settings;
    }

}
