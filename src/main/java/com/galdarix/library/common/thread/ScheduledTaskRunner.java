/*
 * Wraps one single-thread ScheduledExecutorService that every method creates on first use. All
 * submitted, delayed and repeating work therefore runs one task at a time on the same thread.
 * shutdownNow discards the executor, and the next call builds a new one.
 */
package com.galdarix.library.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * [Description]   多任务调度器
 *
 */
public class ScheduledTaskRunner {
    private ScheduledExecutorService scheduler;


    public ScheduledTaskRunner() {
    }


    public synchronized <T> Future<T> submit(Callable<T> callable) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler.submit(callable);
    }

    public synchronized void submit(Runnable runnable) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The returned Future is dropped, so an exception from the runnable stays in it and is not
        // reported.
        scheduler.submit(runnable);
    }


    public synchronized ScheduledFuture<?> scheduleRepeating(Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The delay counts from the end of one run to the start of the next; if a run throws,
        // later runs are suppressed.
        return scheduler.scheduleWithFixedDelay(runnable, initialDelay, delay, timeUnit);
    }


    public synchronized ScheduledFuture<?> postDelayed(Runnable runnable) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // Always delays by a fixed 10 ms.
        return scheduler.schedule(runnable, 10, TimeUnit.MILLISECONDS);
    }


    public synchronized <T> ScheduledFuture<T> schedule(Callable<T> callable, long delay, TimeUnit timeUnit) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler.schedule(callable, delay, timeUnit);
    }


    public synchronized void shutdownNow() {
        if (scheduler != null) {
            // Interrupts the running task and drops queued and repeating ones.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }


}
