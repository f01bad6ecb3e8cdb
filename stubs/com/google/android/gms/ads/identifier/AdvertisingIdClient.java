/*
 * Stand-in for Google Play Services' advertising id client, which no registry here serves. It is
 * on the test class path only, where AdIdHelper finds it by reflection: the id is a random UUID
 * made once, and ad tracking is not limited unless a test says so.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Ignores the context and returns a per-process random id, never blocking or throwing as Play
 * Services' client can.
 */
public final class AdvertisingIdClient
{

    public static final String ID = UUID.randomUUID().toString();
    public static volatile boolean limitAdTracking = false;

    public static Info getAdvertisingIdInfo(Context context)
    {
        return new Info(ID, limitAdTracking);
    }

    public static final class Info
    {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled)
        {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return limitAdTrackingEnabled;
        }
    }

}
