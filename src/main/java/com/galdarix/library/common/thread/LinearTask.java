/*
 * Runs submitted Runnables one at a time, in submission order, on a single pool thread created on
 * first use. execute rejects work once more than maxQueueSize tasks are waiting. shutdown and
 * shutdownNow drop the executor, so the next execute builds a fresh one with the same settings.
 */
package com.galdarix.library.common.thread;

import com.galdarix.library.common.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * [Description] 线性任务(单并发)：任务依次排队执行，队列积压时抛异常
 *
 */
public class LinearTask {
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final int DEFAULT_KEEP_ALIVE_SECONDS = 60;
    private static final int DEFAULT_MAX_QUEUE_SIZE = 128;

    private int keepAliveSeconds;
    private int maxQueueSize;
    private ThreadPoolExecutor executor;
    private ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LinearTask #" + threadNumber.getAndIncrement());
        }
    };


    public LinearTask(int keepAliveSeconds, int maxQueueSize) {
        this.keepAliveSeconds = keepAliveSeconds;
        this.maxQueueSize = maxQueueSize;
    }

    public LinearTask() {
        this(DEFAULT_KEEP_ALIVE_SECONDS, DEFAULT_MAX_QUEUE_SIZE);
    }

    /**
     * Synchronized so concurrent first calls create only one executor.
     */
    private synchronized ThreadPoolExecutor obtainExecutor() {
        return executor != null ? executor : (executor = createExecutor());
    }


    /**
     * 执行任务(如果积压则抛异常)
     *
     * @throws IllegalStateException
     * @see {@link ThreadPoolExecutor}
     */
    public void execute(Runnable runnable) throws IllegalStateException {
        ThreadPoolExecutor executor = obtainExecutor();
        // The queue from createExecutor holds maxQueueSize + 2 tasks; with the default 128 this
        // throws once 129 are waiting, while capacity is 130.
        if (executor.getQueue().size() > maxQueueSize) {
            throw new IllegalStateException("Queue full");
        }
        // submit wraps the task in a Future that is discarded here, so an exception from the
        // runnable stays in that Future and is not reported.
        executor.submit(runnable);
    }


    /**
     * 关闭任务执行器
     */
    public void shutdown() {
        if (executor != null) {
            Logger.debug("LinearTask shutdown");

            // Already queued tasks still run; shutdownNow below interrupts the running task and
            // discards the queue.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * 立刻关闭任务执行器
     */
    public void shutdownNow() {
        if (executor != null) {
            Logger.debug("LinearTask shutdownNow");

            executor.shutdownNow();
            executor = null;
        }
    }

    private ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(maxQueueSize + 2), threadFactory);
        // The single thread ends after keepAliveSeconds idle and is recreated for the next task,
        // continuing the thread-name numbering.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
