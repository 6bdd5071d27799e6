/*
 * Checks the executors that the ExecutorsKt getters hand out. The pool from AFAdRevenueData
 * rejects a fifth task while four are held on a latch. getCurrencyIso4217Code returns one shared
 * instance. Both scheduled executors run a delayed task.
 */
package com.appsflyer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorsTest {
    @Test
    public void executorsForTheAdsSdk() throws Exception {
        ExecutorService pool = ExecutorsKt.AFAdRevenueData();
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) pool.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The four blocked tasks fill whatever threads and queue the pool has, so the next execute
        // must throw.
        assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> { }));
        // Releasing the latch before shutdown lets the four tasks end, so no pool thread stays
        // blocked.
        release.countDown();
        pool.shutdown();

        assertSame(ExecutorsKt.getCurrencyIso4217Code(), ExecutorsKt.getCurrencyIso4217Code());

        for (ScheduledExecutorService scheduled : new ScheduledExecutorService[] {
                ExecutorsKt.getMediationNetwork(), ExecutorsKt.getMonetizationNetwork() }) {
            assertEquals("ran", scheduled.schedule(() -> "ran", 20, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
            scheduled.shutdown();
        }
    }
}
