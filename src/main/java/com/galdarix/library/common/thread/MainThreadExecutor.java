/*
 * Serial queue whose tasks run on the main thread: the inherited dispatcher thread posts them
 * through a main-looper Handler 10 ms apart. A call made on the main thread runs at once instead.
 * One instance is created lazily through the holder class.
 */
package com.galdarix.library.common.thread;

import android.os.Handler;
import android.os.Looper;

/**
 *   主线程执行器
 *   1.任务之间延时Delay
 *   2.单次操作
 */
public class MainThreadExecutor extends SerialTaskQueue {
    private static final long DELAY_MS = 10;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public  static MainThreadExecutor getInstance()
    {
        return InstanceHolder.instance;
    }

    public static MainThreadExecutor startWorker() {
        return getInstance();
    }

    private static class InstanceHolder{
        private static MainThreadExecutor instance = new MainThreadExecutor();
    }

    private MainThreadExecutor() {
    }


    @Override
    public void enqueue(Runnable runnable) {
        if (runnable != null) {
            // Running in place skips queue and delay, so this task can run before tasks queued
            // earlier from other threads.
            if(Looper.getMainLooper() == Looper.myLooper())
            {
                runnable.run();
            }
            else {
                super.enqueue(runnable);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Also drops tasks already posted to the handler but not yet run.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected long getDelayMs() {
        return DELAY_MS;
    }

    @Override
    protected void runAsync(final Runnable runnable) {
        mainHandler.post(runnable);
    }



}
