/*
 * Base for the ad WebView clients: it turns the back key and certain URLs into abstract hooks that
 * subclasses implement. The constructor installs the key listener on the WebView and prepares
 * CookieSyncManager, so building the client is enough for back-key handling. After that,
 * shouldOverrideUrlLoading routes each navigation by its URL.
 */
package com.ralnevan.android.ad.internal;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Handles what every ad WebView shares: the back key, mailto: links and the library's command
 * URLs, which a page uses to tell the SDK that it loads or wants to close.
 */
public abstract class BaseWebViewClient extends WebViewClient
{

    public interface BaseWebViewListener
    {

        void onDismiss();
    }

    /**
     * Kept for the key listener, which goes back in this view's history.
     */
    protected final WebView webView;
    protected final BaseWebViewListener baseListener;

    public BaseWebViewClient(WebView webview, BaseWebViewListener listener)
    {
        webView = webview;
        baseListener = listener;
        // onPageFinished syncs cookies through CookieSyncManager.getInstance(), which needs this.
        CookieSyncManager.createInstance(webview.getContext());
        // Back goes to the previous page while there is one; on the first page it is the
        // client's to handle.
        webview.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Other keys return false, so the WebView still handles them.
                if (keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                // Both the down and the up event are consumed, but only up acts, so one press goes
                // back, or reaches onBackPressed, exactly once.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (webView.canGoBack())
                        webView.goBack();
                    else
                        onBackPressed();
                }
                return true;
            }
        });
    }

    /**
     * True for mailto: links and the command URLs, which are handled here; false lets the WebView
     * load any other URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        if (url.startsWith("mailto:"))
            openEmail(url);
        else if (url.equals("ralnevanad://close"))
            onCloseRequested();
        else if (url.equals("ralnevanad://load_started"))
            onLoadStarted();
        else if (url.equals("ralnevanad://load_finished"))
            onLoadFinished();
        else
            return false;
        return true;
    }

    protected abstract void openEmail(String url);

    protected abstract void onBackPressed();

    protected abstract void onCloseRequested();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

}
