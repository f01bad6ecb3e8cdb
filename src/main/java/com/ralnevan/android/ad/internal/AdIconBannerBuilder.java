/*
 * Collects an icon ad's fields through chained setters and loads its icon into an
 * AdIconBannerView. show records the view and starts IconLoadTask, which downloads the icon off
 * the main thread, scales it to 96×96, rounds its corners, substitutes an empty 96×96 bitmap on
 * failure and overlays the first frame bitmap from the shared cache. On the main thread it
 * cross-fades the view to the result and installs a click handler that passes the builder's fields
 * to the IconClickListener. Task and handler read builder fields when they run, except the view,
 * which each task keeps.
 */
package com.ralnevan.android.ad.internal;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;

import com.ralnevan.android.ad.AdIconBannerView;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class AdIconBannerBuilder
{
    /**
     * Gets the ad's fields at click time; frameId is the first frame key as an AdUi.FrameId, or
     * NONE when there are no frame keys.
     */
    public interface IconClickListener
    {

        void onClick(String title, String description, String iconUrl, String clickUrl, AdUi.FrameId frameId, 
                String buttonText, int width, int height, int frameCount, String tag);
    }

    final class IconLoadTask extends AsyncTask<URL, Void, Bitmap>
    {

        private URL url;
        // The view that show passed, so that a later show with another view leaves this one alone.
        private final AdIconBannerView view = bannerView;

        @Override
        protected final Bitmap doInBackground(URL... urls)
        {
            // show always passes iconUrl, so this is null when no valid URL was ever set, and the
            // download is skipped.
            url = urls[0];
            Bitmap bitmap = downloadBitmap(url);
            if (bitmap != null)
            {
                // Scaling does not keep the aspect ratio: a 200×100 icon is stretched to 96×96.
                // Every path below yields a 96×96 bitmap, which the fixed frame rectangle relies
                // on.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                if (scaledBitmap != null)
                {
                    // Rounds the corners by masking the icon with a rounded rectangle.
                    bitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                    RectF rectf = new RectF(rect);
                    // The radius is a fixed fraction of the width: 96 × 0.22727273 gives about
                    // 21.8 px.
                    float cornerRadius = scaledBitmap.getWidth() * 0.22727273F;
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, paint);
                    // SRC_IN keeps the icon only where the rounded rectangle was drawn, so the
                    // four corners stay transparent.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(scaledBitmap, rect, rect, paint);
                    if (bitmap == null)
                    {
                        Logger.error("AdIconBannerBuilder", "Could not round edges of bitmap.");
                        bitmap = scaledBitmap;
                    }
                } else
                {
                    Logger.error("AdIconBannerBuilder", "Could not scale bitmap.");
                    bitmap = null;
                }
            }
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Reached when there is no URL, the download or decode failed, or scaling failed; the
            // empty bitmap still goes through framing and the fade, so the view is updated anyway.
            if (bitmap == null)
            {
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                // Density is the display density × 160, rounded: 2.0 gives 320.5, stored as 320;
                // 1.5 gives 240.
                bitmap.setDensity((int)((displaymetrics.density * DisplayMetrics.DENSITY_DEFAULT) + 0.5D));
            }
            // Only the first frame key is drawn; later keys are ignored here and by the click
            // handler.
            if (frameKeys != null && !frameKeys.isEmpty())
            {
                // The copy is cleared and then the icon and frame are drawn onto it, leaving the
                // unframed bitmap untouched.
                Bitmap framed = bitmap.copy(bitmap.getConfig(), true);
                Canvas canvas = new Canvas(framed);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Bitmap frame = getBitmap(frameKeys.get(0));
                canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                // The frame bitmap is scaled into the top-right 54×32 px of the 96×96 icon,
                // whatever its own size.
                canvas.drawBitmap(frame, null, new Rect(42, 0, 96, 32), null);
                bitmap = framed;
            }
            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap bitmap)
        {
            // Runs on the main thread, so the view may be touched; it is the view captured when
            // this task was created.
            if (bitmap != null)
            {
                Resources resources = view.getResources();
                BitmapDrawable bitmapdrawable = new BitmapDrawable(resources, bitmap);
                Drawable drawable = view.getDrawable();
                // Fading from the current drawable keeps the old icon visible until the new one
                // takes over. fadeDuration is 0 unless set, which shows the new icon at once.
                if (drawable != null)
                {
                    Drawable adrawable[] = new Drawable[2];
                    adrawable[0] = drawable;
                    adrawable[1] = bitmapdrawable;
                    TransitionDrawable transitiondrawable = new TransitionDrawable(adrawable);
                    transitiondrawable.setCrossFadeEnabled(true);
                    view.setImageDrawable(transitiondrawable);
                    transitiondrawable.startTransition(fadeDuration);
                    view.startBlockingClicks(fadeDuration);
                } else
                {
                    // No icon shown yet: fade in from a transparent bitmap of the same size.
                    Bitmap blank = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    new Canvas(blank).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Drawable adrawable[] = new Drawable[2];
                    adrawable[0] = new BitmapDrawable(resources, blank);
                    adrawable[1] = bitmapdrawable;
                    TransitionDrawable transitiondrawable = new TransitionDrawable(adrawable);
                    transitiondrawable.setCrossFadeEnabled(true);
                    view.setImageDrawable(transitiondrawable);
                    transitiondrawable.startTransition(fadeDuration);
                    view.startBlockingClicks(fadeDuration);
                }
                // Replaces any earlier click listener on the view; with no IconClickListener set,
                // clicks do nothing.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View view)
                    {
                        // Fields are read when the click happens, so setters called after show
                        // change what the listener receives.
                        if (clickListener != null)
                            if (frameKeys != null && !frameKeys.isEmpty())
                            {
                                clickListener.onClick(title, description, iconUrl != null ? iconUrl.toString() : null, clickUrl, AdUi.FrameId.enumOf(frameKeys.get(0)), buttonText, width, height, frameCount, tag);
                            } else
                            {
                                clickListener.onClick(title, description, iconUrl != null ? iconUrl.toString() : null, clickUrl, AdUi.FrameId.NONE, buttonText, width, height, frameCount, tag);
                            }
                    }
                });
            } else
            {
                Logger.error("AdIconBannerBuilder", "onPostExecute: there was an unknown error, not updating icon banner");
            }
        }

        /**
         * Returns null when there is no URL, the connection fails or the stream cannot be decoded
         * as an image. The connect timeout is 10 s and the read timeout is 30 s.
         */
        private static Bitmap downloadBitmap(URL url)
        {
            if (url == null)
                return null;
            HttpURLConnection httpurlconnection = null;
            InputStream inputstream = null;
            try
            {
                httpurlconnection = (HttpURLConnection)url.openConnection();
                httpurlconnection.setDoInput(true);
                // Lets an installed HTTP response cache, if the app has one, answer repeat
                // requests for the same icon.
                httpurlconnection.setUseCaches(true);
                httpurlconnection.setConnectTimeout(10000);
                httpurlconnection.setReadTimeout(30000);
                // For an HTTP status of 400 or above, getInputStream throws an IOException, which
                // ends as a null result.
                httpurlconnection.connect();
                inputstream = new BufferedInputStream(httpurlconnection.getInputStream());
                return BitmapFactory.decodeStream(inputstream);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                return null;
            }
            finally
            {
                // Runs after the return value is computed, so a decoded bitmap is still returned
                // while the stream is closed here.
                try
                {
                    if (inputstream != null)
                        inputstream.close();
                    if (httpurlconnection != null)
                        httpurlconnection.disconnect();
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }

    }


    String clickUrl;
    int offsetX;
    int offsetY;
    AdIconBannerView bannerView;
    private String footer;
    String label;
    /**
     * Duration in milliseconds for both the cross-fade and startBlockingClicks; 0 unless
     * setFadeDuration is called.
     */
    private int fadeDuration;
    private String subtitle;
    private String title;
    private String description;
    private int frameCount;
    int height;
    int width;
    private String buttonText;
    private int adType;
    IconClickListener clickListener;
    int duration;
    Activity activity;
    URL iconUrl;
    /**
     * The caller's map, kept by reference, from which frame bitmaps are looked up by key.
     */
    Map<String, Bitmap> bitmapCache;
    private String tag;
    /**
     * Replaced whole by setFrameKeys. While null or empty, no frame is drawn and clicks report
     * FrameId.NONE.
     */
    private List<String> frameKeys;
    private List<String> imageKeys;

    public AdIconBannerBuilder(Activity activity, Map<String, Bitmap> bitmapCache)
    {
        this.activity = activity;
        this.bitmapCache = bitmapCache;
    }

    public final AdIconBannerBuilder setAdType(int adType)
    {
        this.adType = adType;
        return this;
    }

    public final AdIconBannerBuilder setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public final AdIconBannerBuilder setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public final AdIconBannerBuilder setIconUrl(String url)
    {
        try
        {
            // On a malformed string the earlier iconUrl stays, null if none was set, and show then
            // ends with the empty fallback icon.
            iconUrl = new URL(url);
        }
        catch (MalformedURLException malformedurlexception)
        {
            malformedurlexception.printStackTrace();
        }
        return this;
    }

    public final AdIconBannerBuilder setWidth(int width)
    {
        this.width = width;
        return this;
    }

    public final AdIconBannerBuilder setHeight(int height)
    {
        this.height = height;
        return this;
    }

    public final AdIconBannerBuilder setClickUrl(String clickUrl)
    {
        this.clickUrl = clickUrl;
        return this;
    }

    public final AdIconBannerBuilder setButtonText(String buttonText)
    {
        this.buttonText = buttonText;
        return this;
    }

    public final AdIconBannerBuilder setDuration(int duration)
    {
        this.duration = duration;
        return this;
    }

    public final AdIconBannerBuilder setImageKeys(JSONArray jsonarray)
    {
        // Each call replaces the list. An entry that getString rejects is skipped, so a good, bad,
        // good array gives a two-entry list and later indexes shift.
        imageKeys = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++)
            try
            {
                imageKeys.add(jsonarray.getString(i));
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }

        return this;
    }

    public final AdIconBannerBuilder setFrameCount(int frameCount)
    {
        this.frameCount = frameCount;
        return this;
    }

    public final AdIconBannerBuilder setFrameKeys(JSONArray jsonarray)
    {
        // Parsed like setImageKeys; only index 0 is used, both for the frame overlay and for the
        // click's FrameId.
        frameKeys = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++)
            try
            {
                frameKeys.add(jsonarray.getString(i));
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }

        return this;
    }

    public final AdIconBannerBuilder setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
        return this;
    }

    public final AdIconBannerBuilder setFooter(String footer)
    {
        this.footer = footer;
        return this;
    }

    public final AdIconBannerBuilder setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public final AdIconBannerBuilder setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
        return this;
    }

    public final AdIconBannerBuilder setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
        return this;
    }

    public final AdIconBannerBuilder setTag(String tag)
    {
        this.tag = tag;
        return this;
    }

    public final AdIconBannerBuilder setFadeDuration(int fadeDuration)
    {
        this.fadeDuration = fadeDuration;
        return this;
    }

    public final AdIconBannerBuilder setClickListener(IconClickListener iconclicklistener)
    {
        clickListener = iconclicklistener;
        return this;
    }

    public final void show(AdIconBannerView adiconbannerview)
    {
        // Must be set before the task is constructed, because the task copies bannerView in its
        // field initializer; a second show with another view starts a separate task.
        bannerView = adiconbannerview;
        (new IconLoadTask()).execute(iconUrl);
    }

    public final Bitmap getBitmap(String key)
    {
        // containsKey is used rather than a null check, so a key mapped to null returns null. A
        // missing key falls back to a second lookup, which gives null if that also misses.
        if (bitmapCache.containsKey(key))
            return bitmapCache.get(key);
        else
            return bitmapCache.get("");
    }

}
