/*
 * Drives AdIconBannerBuilder against an AdServer given a blue PNG and checks the icon it fades
 * into an AdIconBannerView. The checks cover its size, its rounded corners and badge frame, the
 * click block during the fade, and the values the click listener gets. Each show call builds a
 * fresh builder on the same view, so the second show in a test fades from the first icon.
 */
package com.ralnevan.android.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;

import com.ralnevan.android.ad.AdIconBannerView;
import com.ralnevan.android.ad.AdServer;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.TestApp;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give the bitmaps real pixels, so the colour checks below can read them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdIconBannerBuilderTest
{

    private AdServer server;
    private Activity activity;
    private AdIconBannerView view;
    private final Map<String, Bitmap> frames = new HashMap<>();
    private List<Object> clicked;

    @Before
    public void setUp() throws Exception
    {
        // 200 by 200 pixels, larger than the 96-pixel icon the builder produces, so scaling is
        // exercised.
        Bitmap icon = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = new AdServer(png.toByteArray());
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Only the "hot" key has a frame bitmap, and it is red, so the test can find it on the
        // icon.
        frames.put("hot", frame);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AdIconBannerView(activity);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Shows a banner with the icon URL and the frame keys (unset when null), and gives back its icon. */
    private Bitmap show(String iconUrl, JSONArray frameKeys) throws Exception
    {
        clicked = null;
        Drawable before = view.getDrawable();
        AdIconBannerBuilder builder = new AdIconBannerBuilder(activity, frames).setTitle("Title").setDescription("Text")
            .setIconUrl(iconUrl).setClickUrl("https://ads.example/click").setButtonText("Get")
            .setWidth(320).setHeight(50).setFrameCount(2).setTag("slot-1")
            .setFadeDuration(300)
            .setClickListener((title, description, url, clickUrl, frameId, buttonText, width, height, frameCount, tag) ->
                clicked = Arrays.asList(title, description, url, clickUrl, frameId, buttonText, width, height, frameCount, tag));
        if (frameKeys != null)
            builder.setFrameKeys(frameKeys);
        builder.show(view);
        // The drawable changes only after the download completes, so the test waits for that
        // change.
        TestApp.idleUntil(() -> view.getDrawable() != before);
        TransitionDrawable fade = (TransitionDrawable)view.getDrawable();
        // On a second show, the fade starts from the icon already shown.
        if (before != null)
            assertSame(before, fade.getDrawable(0));
        // The view blocks clicks during the fade, so performClick returns false and the listener
        // is not called.
        assertFalse("a click during the fade does nothing", view.performClick());
        assertNull(clicked);
        // Advancing the main clock by the 300 ms fade duration ends the block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(view.performClick());
        // Layer 1 of the transition is the new icon.
        return ((BitmapDrawable)fade.getDrawable(1)).getBitmap();
    }

    @Test
    public void showsTheRoundedIconWithItsFrameAndReportsTheClick() throws Exception
    {
        Bitmap icon = show(server.url("/icon"), new JSONArray().put("hot"));
        // The 200-pixel source comes out 96 by 96.
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
        assertEquals(Color.BLUE, icon.getPixel(48, 70));
        // A corner pixel is fully transparent, which shows the corners are cut away.
        assertEquals("rounded corner", 0, icon.getPixel(0, 95));
        // The red frame covers the top right of the icon, where pixel (70, 10) lies.
        assertEquals("frame over the top right", Color.RED, icon.getPixel(70, 10));
        // The listener gets the builder's values in order, with the key "hot" mapped to
        // FrameId.HOT.
        assertEquals(Arrays.asList("Title", "Text", server.url("/icon"), "https://ads.example/click", AdUi.FrameId.HOT,
            "Get", 320, 50, 2, "slot-1"), clicked);
    }

    @Test
    public void aFailedDownloadFadesInABlankIconWithNoFrame() throws Exception
    {
        show(server.url("/icon"), new JSONArray().put("hot"));
        // A 404 from /missing still fades in a 96-pixel icon, fully transparent, and an empty key
        // list gives NONE.
        Bitmap icon = show(server.url("/missing"), new JSONArray());
        assertEquals(96, icon.getWidth());
        assertEquals(0, icon.getPixel(48, 48));
        assertEquals(AdUi.FrameId.NONE, clicked.get(4));
    }

    @Test
    public void aBannerWithoutFrameKeysOrAValidIconUrlStillShows() throws Exception
    {
        assertEquals(Color.BLUE, show(server.url("/icon"), null).getPixel(48, 48));
        assertEquals(AdUi.FrameId.NONE, clicked.get(4));
        // A string that is not a URL also gives a blank icon, and the listener receives null in
        // the icon URL position.
        assertEquals(0, show("not a url", null).getPixel(48, 48));
        assertNull("no icon URL to report", clicked.get(2));
    }

}
