package com.ixlazo.a3049.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands links that a WebView can't load (mailto:, tel:, market: ...) to other apps.
 */
public class HtmlWebViewClient extends WebViewClient {

    /**
     * @return true if the link was handed to another app, or no app handles it, false if the WebView should load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs that URLUtil accepts stay in the WebView: returning false lets it load them itself.
        if (URLUtil.isValidUrl(url)) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(HtmlWebViewClient.class.getName(), "No app handles " + url, e);
        }
        // Returns true even when no app took the link, so the WebView never tries to load the
        // scheme.
        return true;
    }
}
