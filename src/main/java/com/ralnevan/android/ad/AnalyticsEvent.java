/*
 * A process-wide slot for the advertising id, shared by all threads through static accessors.
 */
package com.ralnevan.android.ad;

/**
 * Holds the advertising id once AdIdHelper has cached it, for the tokens made after that.
 */
public final class AnalyticsEvent
{

    /**
     * Volatile, so a value set on one thread is seen at once by readers on any other; null means
     * nothing is cached.
     */
    private static volatile String cachedIDFA = null;

    public static boolean isIDFACached()
    {
        return cachedIDFA != null;
    }

    public static String getCachedIDFA()
    {
        return cachedIDFA;
    }

    public static void setCachedIDFA(String idfa)
    {
        cachedIDFA = idfa;
    }

}
