/*
 * An ImageView for icon banners whose clicks can be switched off for a while: startBlockingClicks
 * sets a deadline on the uptime clock, and performClick drops every click that comes before it.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows an icon banner that AdIconBannerBuilder loads into it.
 */
public class AdIconBannerView extends ImageView
{

    /**
     * Uptime deadline in milliseconds, where 0 blocks nothing. For example,
     * startBlockingClicks(300) at uptime 1000 blocks clicks until 1300.
     */
    private long blockClicksUntil = 0L;

    public AdIconBannerView(Context context)
    {
        super(context);
    }

    public AdIconBannerView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * For the given milliseconds from now a click does nothing.
     */
    public final void startBlockingClicks(int ms)
    {
        blockClicksUntil = SystemClock.uptimeMillis() + ms;
    }

    @Override
    public boolean performClick()
    {
        if (SystemClock.uptimeMillis() < blockClicksUntil)
            return false;
        return super.performClick();
    }

}
