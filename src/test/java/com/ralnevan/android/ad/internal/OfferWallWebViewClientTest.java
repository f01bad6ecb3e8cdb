/*
 * Tests OfferWallWebViewClient, the BaseWebViewClient for the offer wall. Page events, command
 * URLs and the back key must reach its listener in order, and mailto links must start an email
 * intent. In debug mode, links marked _from_sdk open in a browser, and a first page that failed to
 * load has its history cleared.
 */
package com.ralnevan.android.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ralnevan.android.ad.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfferWallWebViewClientTest
{

    private Activity activity;
    private WebView webView;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
    }

    /** A client whose listener records each call, made with debug mode on or off. */
    private OfferWallWebViewClient client(boolean debug) throws Exception
    {
        // Only the DEBUG flag is set; configure resets AdConfig, so the client made next sees this
        // flag.
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.ralnevan.android.ad.DEBUG", debug);
        TestApp.configure(metaData);
        return new OfferWallWebViewClient(webView, new OfferWallWebViewClient.OfferWallListener() {

            @Override
            public void onDismiss()
            {
                calls.add("dismiss");
            }

            @Override
            public void onNavigationChanged(boolean canGoBack)
            {
                calls.add("canGoBack " + canGoBack);
            }

            @Override
            public void onLoadStarted()
            {
                calls.add("started");
            }

            @Override
            public void onLoadFinished()
            {
                calls.add("finished");
            }

            @Override
            public Activity getActivity()
            {
                return activity;
            }
        });
    }

    /** Robolectric's WebView hands no key to its listener: the test does, as a real WebView would. */
    private void pressBack()
    {
        // The listener that BaseWebViewClient installed is read from View's private
        // mListenerInfo.mOnKeyListener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Both the down and the up event must be consumed, since BaseWebViewClient acts on up
        // only.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void pagesCommandsAndTheBackKeyReachTheListener() throws Exception
    {
        OfferWallWebViewClient client = client(false);
        // Expected order: a real page start and finish give started, finished and canGoBack false;
        // the three commands give started, finished and dismiss; back on the first page gives a
        // second dismiss.
        client.onPageStarted(webView, "https://offers.example/", null);
        client.onPageFinished(webView, "https://offers.example/");
        assertTrue(client.shouldOverrideUrlLoading(webView, "ralnevanad://load_started"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "ralnevanad://load_finished"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "ralnevanad://close"));
        pressBack();
        assertEquals(Arrays.asList("started", "finished", "canGoBack false", "started", "finished", "dismiss", "dismiss"), calls);

        // With history to go back to, the back key calls goBack once and adds no listener call.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(7, calls.size());
    }

    @Test
    public void mailtoStartsAnEmailAndOtherLinksLoadInTheWebView() throws Exception
    {
        OfferWallWebViewClient client = client(false);
        // mailto is consumed and started as an ACTION_SENDTO intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@offers.example"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@offers.example", intent.getDataString());
        // An ordinary https link is left to the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://offers.example/list"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void debugModeOpensSdkLinksInTheBrowserAndClearsAFailedFirstPage() throws Exception
    {
        OfferWallWebViewClient client = client(true);
        // In debug mode, a link with _from_sdk in its path is consumed and opened with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://offers.example/_from_sdk"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://offers.example/_from_sdk", intent.getDataString());
        // In debug mode, a host lookup error on the first page, followed by that page's finish,
        // leads to clearHistory.
        client.onReceivedError(webView, -2, "host lookup", "https://offers.example/");
        client.onPageFinished(webView, "https://offers.example/");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // A fresh WebView, so the shadow's clearHistory flag starts false for the run without
        // debug mode.
        webView = new WebView(activity);
        client = client(false);
        // Without debug mode, the same link loads in the WebView, and the failed first page keeps
        // its history.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://offers.example/_from_sdk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.onReceivedError(webView, -2, "host lookup", "https://offers.example/");
        client.onPageFinished(webView, "https://offers.example/");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
    }

}
