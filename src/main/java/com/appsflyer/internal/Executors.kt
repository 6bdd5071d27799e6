/*
 * Builds executors: a handoff pool of up to four threads, one shared instance of it, and a new
 * one-thread scheduler on each call.
 */
package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

fun AFAdRevenueData(): ExecutorService =
    ThreadPoolExecutor(1, 4, 30L, TimeUnit.SECONDS, SynchronousQueue()).apply {
        // The pool can shrink to zero threads after 30 idle seconds.
        allowCoreThreadTimeOut(true)
    }

/**
 * Every call returns the same pool.
 */
fun getCurrencyIso4217Code(): ExecutorService =
    sharedExecutor.value

fun getMediationNetwork(): ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor()

fun getMonetizationNetwork(): ScheduledExecutorService =
    Executors.newScheduledThreadPool(1)

// Shared executor, created on first use.
private val sharedExecutor: Lazy<ExecutorService> = lazy { AFAdRevenueData() }
