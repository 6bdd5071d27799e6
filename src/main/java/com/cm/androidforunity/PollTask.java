package com.cm.androidforunity;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the polling URL off the main thread; params are the PollCallback and the URL. The callback
 * receives the answer's body, or null when the request failed.
 */
class PollTask extends AsyncTask<Object, Void, String> {
    private final WebActivity activity;
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask orders these two calls.
     */
    private PollCallback callback;

    PollTask(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] must be a PollCallback. A wrong type at params[1] is caught below and answers
        // null.
        callback = (PollCallback) params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) params[1]).openConnection();
            // With the default timeout of 0, a stalled server would block this task, and so the
            // next poll, without end.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws on HTTP error statuses, so those statuses also answer null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Trimmed, so a body of "1" followed by a newline still counts as paid.
                return body.toString("UTF-8").trim();
            } finally {
                // Runs on success and on failure, after the stream has closed.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Every I/O or runtime failure, including a malformed URL, becomes null and therefore
            // another poll.
            Log.w("PollTask", "Polling failed", e);
            return null;
        }
    }

    /**
     * Runs on the main thread, and answer may be null.
     */
    @Override
    protected void onPostExecute(String answer) {
        // A page closed while the request ran polls no more.
        if (!activity.isDestroyed()) callback.onAnswer(answer);
    }
}
