/*
 * Reads the device advertising id through Google Play Services, reached only by reflection, and
 * caches it in AnalyticsEvent. cacheAdvertisingId runs in the background and gets the process-wide
 * AdIdHelper. Its constructor checks the app's manifest meta-data for Play Services and then
 * fetches the id info once. The id is stored only when it is non-null and ad tracking is not
 * limited. Both getters read the stored info object; when it is missing or reflection fails they
 * report no id and limited tracking, so nothing gets cached.
 */
package com.ralnevan.android.ad.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.ralnevan.android.ad.AnalyticsEvent;
import com.ralnevan.android.ad.util.Logger;

import java.lang.reflect.InvocationTargetException;

public final class AdIdHelper
{

    /**
     * Created on the first getInstance and never reset, so a failed lookup is not retried in this
     * process and contexts passed later are ignored.
     */
    static AdIdHelper instance = null;
    /**
     * The AdvertisingIdClient.Info object, typed as Object so this class needs no compile-time
     * Play Services dependency; null when any step of the lookup failed.
     */
    Object advertisingIdInfo;

    private AdIdHelper(Context context)
    {
        boolean playServicesFound = true;
        advertisingIdInfo = null;
        PackageManager packagemanager = context.getPackageManager();
        if (packagemanager != null)
        {
            String packageName = context.getPackageName();
            try
            {
                // Without GET_META_DATA, metaData is null.
                ApplicationInfo applicationinfo = packagemanager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (applicationinfo != null && applicationinfo.metaData != null)
                {
                    // Only the presence of this meta-data key is checked, not its value.
                    if (applicationinfo.metaData.get("com.google.android.gms.version") != null)
                    {
                        playServicesFound = true;
                        Logger.info("AdIdHelper", "Found meta data for Google Play Services");
                    } else
                    {
                        playServicesFound = false;
                        Logger.error("AdIdHelper", "Could not find meta data for Google Play Services");
                    }
                } else
                {
                    playServicesFound = false;
                    Logger.error("AdIdHelper", "Invalid ApplicationInfo or MetaData");
                }
            }
            catch (PackageManager.NameNotFoundException namenotfoundexception)
            {
                playServicesFound = false;
                Logger.error("AdIdHelper", "Exception while searching for Google Play Services meta data: " + namenotfoundexception.getMessage());
            }
        } else
        {
            playServicesFound = false;
        }
        if (playServicesFound)
        {
            // Play Services is looked up by reflection so that it stays an optional dependency.
            try
            {
                // A static method, hence the null target. It blocks, and Play Services rejects it
                // on the main thread, which is why cacheAdvertisingId calls getInstance from
                // doInBackground.
                advertisingIdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                Logger.error("AdIdHelper", "A required Google Play Services class was not found: " + classnotfoundexception.getMessage());
            }
            catch (NoSuchMethodException nosuchmethodexception)
            {
                Logger.error("AdIdHelper", "A required Google Play Services method was not found: " + nosuchmethodexception.getMessage());
            }
            catch (IllegalAccessException illegalaccessexception)
            {
                Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: " + illegalaccessexception.getMessage());
            }
            catch (InvocationTargetException invocationtargetexception)
            {
                // Exceptions thrown inside getAdvertisingIdInfo arrive wrapped here, leaving
                // advertisingIdInfo null for the life of the instance.
                Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: " + invocationtargetexception.getMessage());
            }
        } else
        {
            Logger.error("AdIdHelper", "Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }
    }

    public static AdIdHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new AdIdHelper(context);
        return instance;
    }

    public static void cacheAdvertisingId(final Context context, final AdIdCallback callback)
    {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params)
            {
                // Skips the blocking lookup when an id is already cached, so repeat calls do no
                // reflection.
                if (!AnalyticsEvent.isIDFACached())
                {
                    AdIdHelper adidhelper = AdIdHelper.getInstance(context);
                    String id = adidhelper.getAdvertisingId();
                    boolean limitAdTracking = adidhelper.isLimitAdTrackingEnabled();
                    // With limited tracking or no info, nothing is cached, so TokenFactory keeps
                    // sending an empty idfa and starting new fetches.
                    if (id != null && !limitAdTracking)
                        AnalyticsEvent.setCachedIDFA(id);
                    else
                        Logger.error("AnalyticsEvent", "Did not cache advertising id.");
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // Called on the main thread after every run, whether or not an id was cached.
                callback.onComplete();
            }
        }).execute();
    }

    public final String getAdvertisingId()
    {
        // Null when the constructor's lookup failed; cacheAdvertisingId treats that as no id.
        if (advertisingIdInfo == null)
            return null;
        try
        {
            return (String)Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getMethod("getId").invoke(advertisingIdInfo);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            Logger.error("AdIdHelper", "A required Google Play Services class was not found: " + classnotfoundexception.getMessage());
        }
        catch (NoSuchMethodException nosuchmethodexception)
        {
            Logger.error("AdIdHelper", "A required Google Play Services method was not found: " + nosuchmethodexception.getMessage());
        }
        catch (IllegalAccessException illegalaccessexception)
        {
            Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: " + illegalaccessexception.getMessage());
        }
        catch (InvocationTargetException invocationtargetexception)
        {
            Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: " + invocationtargetexception.getMessage());
        }
        return null;
    }

    public final boolean isLimitAdTrackingEnabled()
    {
        // Missing info or any reflection error answers true, so any doubt counts as limited
        // tracking and blocks caching.
        if (advertisingIdInfo == null)
            return true;
        try
        {
            return (Boolean)Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            Logger.error("AdIdHelper", "A required Google Play Services class was not found: " + classnotfoundexception.getMessage());
        }
        catch (NoSuchMethodException nosuchmethodexception)
        {
            Logger.error("AdIdHelper", "A required Google Play Services method was not found: " + nosuchmethodexception.getMessage());
        }
        catch (IllegalAccessException illegalaccessexception)
        {
            Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: " + illegalaccessexception.getMessage());
        }
        catch (InvocationTargetException invocationtargetexception)
        {
            Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: " + invocationtargetexception.getMessage());
        }
        return true;
    }

    public interface AdIdCallback
    {

        void onComplete();
    }

}
