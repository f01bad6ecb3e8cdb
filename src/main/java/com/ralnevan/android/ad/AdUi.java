/*
 * Holds UI constants shared by the ad views, here the badge frames an icon banner can carry.
 */
package com.ralnevan.android.ad;

import java.util.Locale;

public final class AdUi
{

    /**
     * The badge frame drawn over an icon banner; its key is its name in lower case.
     */
    public enum FrameId
    {
        NONE,
        NEW,
        HOT,
        SALE;

        /**
         * The frame with that key, or NONE for any other key.
         */
        public static FrameId enumOf(String key)
        {
            // Locale.US keeps the lower-casing the same under any default locale, and the match is
            // exact, so "HOT" or null gives NONE.
            for (FrameId frameid : values())
                if (frameid.name().toLowerCase(Locale.US).equals(key))
                    return frameid;
            return NONE;
        }
    }

}
