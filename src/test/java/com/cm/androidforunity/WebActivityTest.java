/*
 * Runs WebActivity under Robolectric against a local PaymentServer that lives for one test. open()
 * returns only after the main looper is drained, so the first poll has reached the server and its
 * answer has been handled. The tests then follow the retry through handler message 1, the finish
 * once the order is paid, and both ways the page closes itself.
 */
package com.cm.androidforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cm.payment.PaymentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private PaymentServer server;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start();
        // Each poll runs at once, so its answer is on the main looper when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the page as the engine does, pointing its polling at the given base. */
    private static ActivityController<WebActivity> open(String pollingUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
            .putExtra("url", "https://pay.example/order/T-42")
            .putExtra("authGlobal", "AUTH-1")
            .putExtra("transactionId", "T-42")
            .putExtra("hashKey", "secret")
            .putExtra("pollingUrl", pollingUrl);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // The poll's answer is posted to the main looper, and draining it lets the retry or the
        // finish happen before open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void pagePollsUntilPaidThenTellsTheEngine() {
        ActivityController<WebActivity> controller = open(server.pollingUrl());
        WebActivity activity = controller.get();
        ShadowWebView page = shadowOf(activity.webView);
        assertEquals("https://pay.example/order/T-42", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("js") != null);
        // The first query carries the auth code, orderSuccess 0, the transaction id as tradeSeq
        // and a sign; the hashKey extra itself is not sent.
        assertEquals("authCode=AUTH-1&orderSuccess=0&tradeSeq=T-42&sign=983c012d7d4791a041f31f7b2bdcc5a2",
            server.lastQuery());
        assertFalse(activity.isFinishing());
        // An unpaid answer keeps the page open and queues message 1 for the next poll.
        assertTrue(activity.handler.hasMessages(1));

        server.markPaid("T-42");
        // Three seconds equals POLL_INTERVAL_MS, so the queued poll runs and its paid answer
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("IAPUtil.ClosePayWebView(finish)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void unreachableServerKeepsPolling() {
        String pollingUrl = server.pollingUrl();
        // With the server gone the request fails and PollTask hands null to PollCallback. Null
        // counts as unpaid, so polling goes on.
        server.stop();
        WebActivity activity = open(pollingUrl).get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.handler.hasMessages(1));
    }

    @Test
    public void pageClosesItselfByBridgeOrWindowClose() throws Exception {
        WebActivity bridged = open(server.pollingUrl()).get();
        Object js = shadowOf(bridged.webView).getJavascriptInterface("js");
        // The bridge is typed only as Object here, so closeActivity is found and called by
        // reflection.
        java.lang.reflect.Method close = js.getClass().getMethod("closeActivity");
        close.setAccessible(true);
        close.invoke(js);
        assertTrue(bridged.isFinishing());

        WebActivity closed = open(server.pollingUrl()).get();
        shadowOf(closed.webView).getWebChromeClient().onCloseWindow(closed.webView);
        assertTrue(closed.isFinishing());
    }
}
