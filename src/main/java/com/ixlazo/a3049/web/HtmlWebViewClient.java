package com.ixlazo.a3049.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands links that a WebView can't load (mailto:, tel:, market: ...) to other apps.
 */
public class HtmlWebViewClient extends WebViewClient {

    /**
     * @return true if the link was handed to another app, false if the WebView should load it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (URLUtil.isValidUrl(url)) {
            return false;
        }
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
