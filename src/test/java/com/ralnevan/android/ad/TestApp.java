/*
 * Test helper that resets the library's process-wide state and pumps the main looper.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralnevan.android.ad.base.AdConfig;
import com.ralnevan.android.ad.internal.AdIdHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Gives the test app its manifest meta-data and forgets what the library read or cached before.
 */
public final class TestApp
{

    public static Context configure(Bundle metaData) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the bundle into the shadow package info, which is where AdConfig's
        // getApplicationInfo call finds it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        // Clears each singleton's private instance field, so the next getInstance builds it again
        // from the new meta-data.
        for (Class<?> singleton : new Class<?>[] {AdConfig.class, AdIdHelper.class})
        {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AnalyticsEvent.setCachedIDFA(null);
        // Starts each test with the AdvertisingIdClient limitAdTracking flag off.
        AdvertisingIdClient.limitAdTracking = false;
        return context;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs the tasks posted to the main thread, such as AsyncTask's onPostExecute, so the
            // callbacks can fire.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

}
