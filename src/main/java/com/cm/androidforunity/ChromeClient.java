/*
 * Keeps the WebActivity given at construction and finishes it from onCloseWindow, whichever
 * WebView the callback names.
 */
package com.cm.androidforunity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The page's window.close() closes the activity.
 */
class ChromeClient extends WebChromeClient {
    private final WebActivity activity;

    ChromeClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView window) {
        activity.finish();
    }
}
