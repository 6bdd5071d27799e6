/*
 * Feeds AgeSignals.checkAgeSignalsAmazon canned rows from a test AgeSignalsProvider registered
 * under the Amazon authority. Each queue call adds one answer: response status, user status, lower
 * and upper age, user id and approval date. check() runs one query with a fresh Recorder, so each
 * assertion sees only that query's callbacks.
 */
package com.selvevik.agesignals;

import static org.junit.Assert.assertEquals;

import com.amazon.appstore.AgeSignalsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsAmazonTest {
    private static final String AUTHORITY = "com.amazon.appstore.agesignals";

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(AgeSignalsProvider.class, AUTHORITY);
    }

    private static List<String> check() {
        Recorder recorder = new Recorder();
        new AgeSignals(RuntimeEnvironment.getApplication()).checkAgeSignalsAmazon(recorder, "/getUserAgeData", AUTHORITY);
        return recorder.answers;
    }

    @Test
    public void verifiedUserReachesTheEngine() {
        AgeSignalsProvider.queue("SUCCESS", "VERIFIED", null, null, "user-1", null);
        assertEquals(List.of("verified"), check());
    }

    @Test
    public void responseStatuses() {
        // A transient error queued ahead of a success yields only the supervised answer, so it is
        // retried rather than reported. The missing upper age reaches the engine as -1.
        AgeSignalsProvider.queue("INTERNAL_TRANSIENT_ERROR", null, null, null, null, null);
        AgeSignalsProvider.queue("SUCCESS", "SUPERVISED", 13, null, "user-1", "2025-01-02");
        assertEquals(List.of("SUPERVISED 13--1 user-1 2025-01-02"), check());
        for (String status : new String[] { "APP_NOT_OWNED", "INTERNAL_ERROR", "FEATURE_NOT_SUPPORTED" }) {
            AgeSignalsProvider.queue(status, null, null, null, null, null);
            assertEquals(List.of("error " + status), check());
        }
        AgeSignalsProvider.queue("BUSY", null, null, null, null, null);
        assertEquals(List.of("error Unknown response status"), check());
        // Nothing is left queued, so this query finds no row.
        assertEquals(List.of("error No data available"), check());
    }

    @Test
    public void userStatuses() {
        // An empty user status goes to onUnknown as NOT_ELIGIBLE, while CONSENT_NOT_GRANTED is
        // handled like SUPERVISED.
        AgeSignalsProvider.queue("SUCCESS", "", null, null, "user-1", "");
        assertEquals(List.of("unknown NOT_ELIGIBLE"), check());
        AgeSignalsProvider.queue("SUCCESS", "CONSENT_NOT_GRANTED", 10, 12, "user-1", "2025-01-02");
        assertEquals(List.of("CONSENT_NOT_GRANTED 10-12 user-1 2025-01-02"), check());
        AgeSignalsProvider.queue("SUCCESS", "UNKNOWN", null, null, "user-1", "");
        assertEquals(List.of("unknown UNKNOWN"), check());
        AgeSignalsProvider.queue("SUCCESS", "ADULT", null, null, "user-1", "");
        assertEquals(List.of("error UNEXPECTED_USER_STATUS: ADULT"), check());
    }
}
