package com.cm.androidforunity;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http and https links in the WebView; any other scheme (a payment app's) goes to the system.
 */
class PageClient extends WebViewClient {
    private final WebActivity activity;

    PageClient(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning false lets the WebView load the URL. Returning true means the app took it, and the
     * WebView loads nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        // A URL with no scheme gives null, fails both tests, and is handed to the system like any
        // other scheme.
        if ("http".equals(scheme) || "https".equals(scheme)) return false;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        return true;
    }
}
