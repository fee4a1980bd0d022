/*
 * Runs a Runnable on the AsyncTask2 pool and blocks the caller until setResult supplies a value or
 * outTime milliseconds pass, then returns that value or the fallback outTimeResult. execute is
 * synchronized, so each instance serves one call at a time and later callers wait. setResult
 * stores a value only while activeTask is set, between the start of execute and its return.
 */
package com.galdarix.library.common.thread;

import android.os.Process;

import com.galdarix.library.common.log.Logger;

/**
 * [Description] 有返回值的线性执行器：无界，同时只执行一个任务，后面任务依次缓存队列
 *
 */
public class LinearActuator<RET> {
    private static final long MIN_SLEEP_MS = 50;
    private static final long MAX_SLEEP_MS = 500;

    private Runnable activeTask;
    private volatile RET result;


    public void setResult(RET ret) {
        if (activeTask != null)
            result = ret;
    }

    public synchronized RET execute(final Runnable runnable, final RET outTimeResult, final long outTime) {
        if (runnable == null)
            return null;
        // With outTime zero or negative the runnable is not run and the fallback is returned at
        // once.
        if (outTime > 0) {
            activeTask = runnable;

            Object locker = new Object();
            // The done flag, read under the lock, covers a background task that finishes before
            // the caller reaches wait, which would otherwise wait the full outTime.
            final boolean[] done = new boolean[1];

            AsyncTask2<Void, Void, Void> task = new AsyncTask2<Void, Void, Void>(Process.THREAD_PRIORITY_FOREGROUND) {
                @Override
                protected Void doInBackground2(Void... voids) {
                    result = null;
                    runnable.run();

                    long consumeTime = 0;
                    long startTime = System.currentTimeMillis();
                    long sleepTime = MIN_SLEEP_MS;
                    int i = 0;

                    while (result == null && consumeTime < outTime) {
                        if ((i + 1) % 16 == 0) {
                            Logger.debug("LinearActuator loop %d ...", i + 1);
                        }

                        // The sleep grows by one millisecond per poll from 50 and reaches the 500
                        // cap at i = 450.
                        sleepTime = MIN_SLEEP_MS + i;
                        if (sleepTime > MAX_SLEEP_MS) {
                            sleepTime = MAX_SLEEP_MS;
                        }

                        try {
                            Thread.sleep(sleepTime);
                            consumeTime = System.currentTimeMillis() - startTime;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }

                        i++;
                    }
                    Logger.debug("LinearActuator out");

                    synchronized (locker) {
                        done[0] = true;
                        locker.notifyAll();
                    }
                    return null;
                }
            };
            task.execute();

            synchronized (locker) {
                try {
                    if (!done[0])
                        locker.wait(outTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Interrupts the poller if it is still sleeping, which ends its loop through the
            // InterruptedException branch.
            task.cancel(true);
            activeTask = null;

            if (result == null) {
                result = outTimeResult;
            }
            return result;
        } else {
            return outTimeResult;
        }
    }

}
