/*
 * Passes each call straight to android.util.Log at the matching level, so every log line of the
 * library goes through this class.
 */
package com.ralnevan.android.ad.util;

import android.util.Log;

/**
 * The library's log calls, each with the tag of the part that logs.
 */
public final class Logger
{

    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable)
    {
        Log.d(tag, message, throwable);
    }

}
