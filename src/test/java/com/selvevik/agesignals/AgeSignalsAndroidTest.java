/*
 * Runs AgeSignals.checkAgeSignalsAndroid against the Play library's FakeAgeSignalsManager, which
 * is swapped in by shadowing the manager factory. check(status, ageLower, ageUpper) builds one
 * result for the fake. The tests map status codes 0 to 4 onto the engine's callbacks and count how
 * often an error code is retried. They also run the real manager, which finds no Play Store here.
 */
package com.selvevik.agesignals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgeSignalsAndroidTest.ShadowFactory.class,
    instrumentedPackages = "com.google.android.play.agesignals.AgeSignalsManagerFactory")
public class AgeSignalsAndroidTest {
    /** Hands in the library's own fake; with none set, the real manager. */
    @Implements(AgeSignalsManagerFactory.class)
    public static class ShadowFactory {
        static AgeSignalsManager manager;

        @Implementation
        protected static AgeSignalsManager create(Context context) {
            // directlyOn calls the factory's own create and bypasses this shadow, so a null field
            // means the real manager.
            return manager != null ? manager
                : Shadow.directlyOn(AgeSignalsManagerFactory.class, "create", ClassParameter.from(Context.class, context));
        }
    }

    /** The fake, counting the checks that reach it. */
    static class CountingFake extends FakeAgeSignalsManager {
        int checks;

        @Override
        public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
            // Counting before delegating records every attempt, retries included.
            checks++;
            return super.checkAgeSignals(request);
        }
    }

    private static List<String> check(AgeSignalsManager manager) {
        // The field is static and set on each call, so a fake never outlives the check that set
        // it.
        ShadowFactory.manager = manager;
        Recorder recorder = new Recorder();
        new AgeSignals(RuntimeEnvironment.getApplication()).checkAgeSignalsAndroid(recorder);
        // Idling the main looper runs what the check posted there, so the answer is recorded
        // before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.answers;
    }

    private static List<String> check(Integer status, Integer ageLower, Integer ageUpper) {
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        // Calendar months count from 0, so month 0 is January. The install id reaches the engine
        // as the user id.
        fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setUserStatus(status).setAgeLower(ageLower)
            .setAgeUpper(ageUpper).setInstallId("install-1")
            .setMostRecentApprovalDate(new GregorianCalendar(2025, 0, 2).getTime()).build());
        return check(fake);
    }

    @Test
    public void supervisedPendingReachesTheEngine() {
        assertEquals(List.of("SUPERVISED_APPROVAL_PENDING 13-15 install-1 2025-01-02"), check(2, 13, 15));
    }

    @Test
    public void statusesAndMissingAges() {
        assertEquals(List.of("verified"), check(0, null, null));
        // A missing bound reaches the engine as -1, hence -1-17 and 13--1.
        assertEquals(List.of("SUPERVISED -1-17 install-1 2025-01-02"), check(1, null, 17));
        assertEquals(List.of("SUPERVISED_APPROVAL_DENIED 13--1 install-1 2025-01-02"), check(3, 13, null));
        // Status 4 goes to onUnknown as its number.
        assertEquals(List.of("unknown 4"), check(4, null, null));
    }

    @Test
    public void errorsAreRetriedUnlessFinal() {
        // Each row is an error code and the attempts the fake should see: 1 means reported at
        // once, and 4 means three retries before the report.
        int[][] cases = { { -100, 1 }, { -9, 1 }, { -3, 4 }, { -10, 4 } };
        // -10 is reported as UNKNOWN_ERROR followed by the code in parentheses.
        String[] names = { "INTERNAL_ERROR", "APP_NOT_OWNED", "NETWORK_ERROR", "UNKNOWN_ERROR(-10)" };
        for (int i = 0; i < cases.length; i++) {
            CountingFake fake = new CountingFake();
            fake.setNextAgeSignalsException(new AgeSignalsException(cases[i][0]));
            assertEquals(List.of("error " + names[i]), check(fake));
            assertEquals(names[i], cases[i][1], fake.checks);
        }
    }

    @Test
    public void realCheckWithoutPlayStore() {
        assertEquals(List.of("error PLAY_STORE_NOT_FOUND"), check((AgeSignalsManager) null));
    }
}
