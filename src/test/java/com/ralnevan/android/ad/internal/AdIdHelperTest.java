/*
 * Tests AdIdHelper.cacheAdvertisingId with AdvertisingIdClient: an id is cached only when Play
 * services is declared and ad tracking is not limited.
 */
package com.ralnevan.android.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralnevan.android.ad.AnalyticsEvent;
import com.ralnevan.android.ad.TestApp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdIdHelperTest
{

    /**
     * Declaring the Play services version in the meta-data is what marks Play services as present
     * for AdIdHelper here.
     */
    private static Bundle playServices()
    {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 1);
        return metaData;
    }

    /** Runs cacheAdvertisingId and waits for its callback on the main thread. */
    private static void cacheAdvertisingId(Context context) throws Exception
    {
        AtomicBoolean completed = new AtomicBoolean();
        // The completion callback runs on the main thread, so the test pumps the main looper until
        // it fires.
        AdIdHelper.cacheAdvertisingId(context, () -> completed.set(true));
        TestApp.idleUntil(completed::get);
    }

    @Test
    public void cachesTheIdFromPlayServices() throws Exception
    {
        Context context = TestApp.configure(playServices());
        cacheAdvertisingId(context);
        assertEquals(AdvertisingIdClient.ID, AnalyticsEvent.getCachedIDFA());
        // The helper's own id agrees with the one stored in AnalyticsEvent.
        assertEquals(AdvertisingIdClient.ID, AdIdHelper.getInstance(context).getAdvertisingId());
        assertFalse(AdIdHelper.getInstance(context).isLimitAdTrackingEnabled());
    }

    @Test
    public void cachesNothingWhenTrackingIsLimitedOrPlayServicesIsMissing() throws Exception
    {
        Context context = TestApp.configure(playServices());
        // Set after configure, which resets it to false.
        AdvertisingIdClient.limitAdTracking = true;
        cacheAdvertisingId(context);
        assertFalse(AnalyticsEvent.isIDFACached());

        // configure resets the helper singleton, so it runs again with no Play services entry.
        context = TestApp.configure(new Bundle());
        cacheAdvertisingId(context);
        assertFalse(AnalyticsEvent.isIDFACached());
        assertNull(AdIdHelper.getInstance(context).getAdvertisingId());
        // Without Play services, the helper reports tracking as limited and has no id.
        assertTrue(AdIdHelper.getInstance(context).isLimitAdTrackingEnabled());
    }

}
