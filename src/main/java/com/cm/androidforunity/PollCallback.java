package com.cm.androidforunity;

/**
 * Finishes the activity once the order is paid (answer "1"); any other answer polls again after
 * POLL_INTERVAL_MS.
 */
class PollCallback {
    /**
     * The next poll waits this long after each answer. WebActivityTest idles exactly three
     * seconds, so it relies on this value.
     */
    static final long POLL_INTERVAL_MS = 3000L;

    private final WebActivity activity;

    PollCallback(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * The answer is null when the request failed, so a failure polls again just like an unpaid
     * answer.
     */
    void onAnswer(String answer) {
        if ("1".equals(answer)) {
            activity.finish();
        } else {
            // PollHandler turns message 1 into the next startPolling call.
            activity.handler.sendEmptyMessageDelayed(1, POLL_INTERVAL_MS);
        }
    }
}
