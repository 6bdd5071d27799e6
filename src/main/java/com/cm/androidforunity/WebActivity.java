/*
 * Hosts a payment page in a full-screen WebView and watches the same transaction in the
 * background. onCreate reads the launch extras, builds a signed polling URL from them, loads the
 * page and starts a poll task. Pages can close the screen through a JavaScript bridge, and
 * onDestroy tells Unity the view has closed.
 */
package com.cm.androidforunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebActivity extends Activity {

    private String url;
    private String authGlobal;
    private String transactionId;
    private String hashKey;
    /**
     * The default endpoint ends with "?" because readIntentExtras appends the query string
     * straight onto it, including onto a replacement from the extras.
     */
    private String pollingUrl = "https://api.payments.example/CMPayment/api/polling.ashx?";
    Handler handler = new PollHandler(this);

    WebView webView;

    /**
     * This must run after readIntentExtras, because it reads pollingUrl only after the query has
     * been appended.
     */
    void startPolling(){
        new PollTask(this).execute(new PollCallback(this), pollingUrl);
    }

    /**
     * This needs webView and url, which readIntentExtras assigns first.
     */
    void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("gb2312");

        settings.supportMultipleWindows();

        webView.loadUrl(url);
        // Page script reaches closeActivity through the name "js".
        webView.addJavascriptInterface(new JsBridge(), "js");
        webView.requestFocus();
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_webview);
        // The order matters: this call sets url, pollingUrl and webView, which the next two calls
        // read.
        readIntentExtras();
        initWebView();
        startPolling();
    }

    @Override
    protected void onDestroy() {
        // Pending messages with what 1 are removed so the handler does not act on them after
        // destruction.
        handler.removeMessages(1);
        // Unity is told on every exit path, whether that is the back key or the bridge.
        UnityPlayer.UnitySendMessage("IAPUtil", "ClosePayWebView", "finish");
        super.onDestroy();
    }

    void readIntentExtras() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        authGlobal = intent.getStringExtra("authGlobal");
        transactionId = intent.getStringExtra("transactionId");
        hashKey = intent.getStringExtra("hashKey");
        if (intent.hasExtra("pollingUrl")) pollingUrl = intent.getStringExtra("pollingUrl");

        // The sign is the MD5 of authGlobal, "0", transactionId and hashKey joined in order. For
        // example, "a", "t" and "k" give the MD5 of "a0tk", and a missing extra joins as "null".
        pollingUrl += "authCode=" + authGlobal + "&orderSuccess=0&tradeSeq=" + transactionId + "&sign=" + md5(authGlobal + "0" + transactionId + hashKey);
        webView = findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    // Called in Javascript (asynchronous)
    private class JsBridge {

        @JavascriptInterface
        public void closeActivity() {
            finish();
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the bytes in the default charset, or null if
     * MD5 is unavailable.
     */
    String md5(String sourceStr) {
        byte[] buffer = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            buffer = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (buffer == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(2 * buffer.length);
        for (byte bt : buffer) {
            // The mask keeps negative bytes from sign-extending, so 0xf0 gives "f0".
            int val = bt & 0xff;
            // Single-digit values are padded so that 0x0a becomes "0a".
            if (val < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(val));
        }
        return result.toString();
    }
}
