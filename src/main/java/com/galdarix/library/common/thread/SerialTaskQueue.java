/*
 * Collects Runnables in a shared list and hands them out in insertion order from one dispatcher
 * thread, pausing getDelayMs between hand-offs. enqueue starts the dispatcher when none is
 * running. The dispatcher repeatedly copies the list, removes and dispatches each copied task, and
 * clears the running flag only once the list is empty. Subclasses choose where tasks run through
 * runAsync and the pause through getDelayMs.
 */
package com.galdarix.library.common.thread;

import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description 串行任务队列(按入队顺序依次派发任务)
 * 1.任务之间延时Delay
 * 2.单个派发线程
 */
public class SerialTaskQueue {

    private static final long DELAY_MS = 10;

    protected ArrayList<Runnable> pending = new ArrayList<>();
    private AtomicBoolean running = new AtomicBoolean(false);

    public void enqueue(Runnable runnable) {
        if (runnable != null) {
            synchronized (pending) {
                pending.add(runnable);
            }
            startWorker();
        }
    }

    /**
     * 删除指定的任务
     */
    protected void remove (Runnable runnable)
    {
        synchronized (pending)
        {
            pending.remove(runnable);
        }
    }

    /**
     * 清空队列
     */
    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Shares its lock with the dispatcher's empty-list check, so a new task is either seen by the
     * running dispatcher or starts a new one, and only one thread dispatches at a time.
     */
    private synchronized void startWorker() {
        if(running.get())
        {
            return;
        }
        running.set(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    ArrayList<Runnable> snapshot;
                    synchronized (pending) {
                        // Copying lets tasks run without holding the lock; a task removed by
                        // remove or clear after the copy is still dispatched in this pass.
                        snapshot = new ArrayList<>(pending);
                    }
                    if (snapshot.isEmpty()) {
                        // running is cleared only if pending is still empty, checked under the
                        // same lock as startWorker. A task added after the snapshot, whose
                        // startWorker saw running still true, is then dispatched by run() on this
                        // same thread.
                        boolean rerun;
                        synchronized (SerialTaskQueue.this) {
                            synchronized (pending) {
                                rerun = pending.size() > 0;
                            }
                            if (!rerun) {
                                running.set(false);
                            }
                        }
                        if (rerun) {
                            run();
                        }
                        break;
                    } else {
                        for (Runnable runnable : snapshot) {
                            // remove deletes the first equal element, so a Runnable queued twice
                            // appears twice in the snapshot and each pass removes one copy.
                            remove(runnable);
                            runAsync(runnable);
                            SystemClock.sleep(getDelayMs());
                        }
                    }
                }
            }
        }).start();
    }

    protected long getDelayMs() {
        return DELAY_MS;
    }

    protected void runAsync(final Runnable runnable) {
        // By default each task runs on the AsyncTask2 pool at foreground priority, so tasks start
        // in order but may overlap and finish in any order; only the hand-off is serial.
        new AsyncTask2<Void, Void, Void>(Process.THREAD_PRIORITY_FOREGROUND) {
            @Override
            protected Void doInBackground2(Void... voids) {
                runnable.run();
                return null;
            }
        }.execute();
    }


}
