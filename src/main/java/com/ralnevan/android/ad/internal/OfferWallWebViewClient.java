/*
 * Drives the offer wall's WebView and reports its state to an OfferWallListener: load start and
 * finish, dismissal on back or close, and whether the page can go back. Page events first go to
 * BaseWebViewClient. The client then syncs cookies, notifies the listener and, in debug mode,
 * recovers from load errors by going back, or by clearing history after the next finished page.
 * Links the base client leaves unhandled load in the WebView. The exception is debug mode, where a
 * /_from_sdk path opens in an external app.
 */
package com.ralnevan.android.ad.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.android.ad.base.AdConfig;
import com.ralnevan.android.ad.util.Logger;

public final class OfferWallWebViewClient extends BaseWebViewClient
{

    /**
     * Set by a debug-mode error with nothing to go back to; the next onPageFinished consumes it,
     * so the page after the error starts with an empty back list.
     */
    private boolean clearHistoryPending = false;
    protected OfferWallListener listener;

    public OfferWallWebViewClient(WebView webview, OfferWallListener listener)
    {
        super(webview, listener);
        this.listener = listener;
    }

    @Override
    public final void onPageStarted(WebView webview, String url, Bitmap bitmap)
    {
        super.onPageStarted(webview, url, bitmap);
        Logger.info("AdOfferWallWebViewClient", "onPageStarted=" + url);
        notifyLoadStarted();
    }

    @Override
    public final void onPageFinished(WebView webview, String url)
    {
        super.onPageFinished(webview, url);
        // Flushes cookies set by the page to persistent storage before listeners react.
        CookieSyncManager.getInstance().sync();
        if (clearHistoryPending)
        {
            webview.clearHistory();
            clearHistoryPending = false;
        }
        notifyLoadFinished();
        // Sent after any history clearing, so a page that just cleared history reports false.
        listener.onNavigationChanged(webview.canGoBack());
    }

    @Override
    public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
    {
        Logger.error("AdOfferWallWebViewClient", "onReceivedError" + errorCode + ":" + description);
        Logger.info("AdOfferWallWebViewClient", " in " + failingUrl);
        super.onReceivedError(webview, errorCode, description, failingUrl);
        // Outside debug mode the error page stays where it is and only the load-finished notice is
        // sent.
        if (AdConfig.getInstance(webview.getContext()).isDebugMode())
        {
            if (webview.canGoBack())
                webview.goBack();
            else
                clearHistoryPending = true;
        }
        notifyLoadFinished();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        boolean handled = true;
        Logger.info("AdOfferWallWebViewClient", "shouldOverrideUrlLoading" + url);
        if (!super.shouldOverrideUrlLoading(webview, url))
        {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // The path must equal /_from_sdk exactly: any query string still matches, but
            // /_from_sdk/ does not. Returning true keeps the WebView from also loading the url.
            if (AdConfig.getInstance(webview.getContext()).isDebugMode() && "/_from_sdk".equals(path))
            {
                Logger.info("AdOfferWallWebViewClient", "show url in default browser:" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                webview.getContext().startActivity(intent);
            } else
            {
                // false lets the WebView load the url itself.
                handled = false;
            }
        }
        return handled;
    }

    @Override
    protected final void openEmail(String url)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        // ACTION_SENDTO with the url as its data, so a mailto: url goes to an email app; the
        // intent starts from the listener's activity.
        listener.getActivity().startActivity(intent);
    }

    @Override
    protected final void onBackPressed()
    {
        // Back and close both dismiss the wall instead of navigating within the page.
        notifyDismiss();
    }

    @Override
    protected final void onCloseRequested()
    {
        notifyDismiss();
    }

    @Override
    protected final void onLoadStarted()
    {
        notifyLoadStarted();
    }

    @Override
    protected final void onLoadFinished()
    {
        notifyLoadFinished();
    }

    private void notifyDismiss()
    {
        if (listener != null)
            listener.onDismiss();
    }

    private void notifyLoadStarted()
    {
        if (listener != null)
            listener.onLoadStarted();
    }

    private void notifyLoadFinished()
    {
        if (listener != null)
            listener.onLoadFinished();
    }


    public interface OfferWallListener
        extends BaseWebViewClient.BaseWebViewListener
    {

        void onNavigationChanged(boolean canGoBack);

        void onLoadStarted();

        void onLoadFinished();

        Activity getActivity();
    }

}
