package com.cm.androidforunity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper; message 1 starts the next poll.
 */
class PollHandler extends Handler {
    private final WebActivity activity;

    PollHandler(WebActivity activity) {
        // Bound to the main looper, so startPolling runs on the UI thread whichever thread builds
        // the handler.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes other than 1 are ignored.
        if (msg.what == 1) activity.startPolling();
    }
}
