/*
 * Runs a task's doInBackground2 on a shared, growable thread pool and delivers its progress and
 * result to hook methods on the main thread. execute sets the status, calls onPreExecute on the
 * caller's thread, stores the params in the worker and hands the FutureTask to the pool. The
 * worker posts the result to a Handler on the main looper, and handleMessage calls finish, which
 * picks onCancelled or onPostExecute and marks the task FINISHED. The pool, its queue and the
 * handler are static and shared by all tasks; each instance runs at most once.
 */
package com.galdarix.library.common.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.galdarix.library.common.log.Logger;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * [Description] 异步任务:多并发
 *
 */

public abstract class AsyncTask2<Params, Progress, Result> {
    private static final int KEEP_ALIVE_SECONDS = 60;
    private static final String TAG = "uSDKAsyncTask";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * CPUs minus one, clamped to 2..4, then doubled: 8 CPUs give min(7, 4) = 4, so 8 core threads
     * and a maximum of 17; 2 CPUs give max(2, 1) = 2, so 4 and 9.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4)) * 2;
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE * 2 + 1;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, TAG + " #" + threadNumber.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        // ThreadPoolExecutor adds threads beyond the core count only when the 128-slot queue is
        // full; once the maximum is also reached, ExpandingRejectedHandler takes over instead of
        // throwing.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ExpandingRejectedHandler());
        // Core threads also exit after 60 idle seconds, so an idle pool can shrink to no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;
    private static InternalHandler internalHandler;

    /**
     * Created on first use under the class lock, so every task posts to one handler bound to the
     * main looper.
     */
    private static Handler getHandler() {
        synchronized (AsyncTask2.class) {
            if (internalHandler == null) {
                internalHandler = new InternalHandler();
            }
            return internalHandler;
        }
    }

    /**
     * Indicates the current status of the task. Each status will be set only once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link #onPostExecute} has finished.
         */
        FINISHED,
    }

    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;

    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set when the worker starts; it tells done() whether the worker already posted the result or
     * done() must post one.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    public AsyncTask2(final int priority) {
        worker = new WorkerCallable<Params, Result>() {
            public Result call() throws Exception {
                taskInvoked.set(true);
                Process.setThreadPriority(priority);
                return postResult(doInBackground2(params));
            }
        };

        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // A task cancelled before it ran makes get() throw CancellationException, and
                    // null is posted so onCancelled still runs on the main thread.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Log.w(TAG, e);
                } catch (ExecutionException e) {
                    // Rethrown on the pool thread; taskInvoked is already true, so no result
                    // message follows, neither callback runs and the status stays RUNNING.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                }
            }
        };
        Logger.debug(String.format(Locale.ENGLISH, "uSDKAsyncTask-work queue size:%d-pool size:%d", sPoolWorkQueue.size(), ((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).getPoolSize()));
    }

    public AsyncTask2() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    private void postResultIfNotInvoked(Result result) {
        final boolean wasTaskInvoked = taskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // The single result becomes a one-element data array, which handleMessage reads back as
        // data[0].
        @SuppressWarnings("unchecked")
        Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
                new AsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return status;
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before cancelling the future so finish sees it even when the result
        // message is already in flight; a task cancelled while running still delivers its result,
        // but to onCancelled(result).
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return future.get(timeout, unit);
    }

    public final AsyncTask2<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    private final AsyncTask2<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                         Params... params) {
        // A task leaves PENDING here and never returns to it, so a second execute throws whether
        // the first run is still going or finished.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }
        status = Status.RUNNING;

        // Runs synchronously on the calling thread, so it completes before doInBackground2 can
        // start.
        onPreExecute();

        // Stored before the future is handed to the executor, which makes the params visible to
        // the pool thread that calls the worker.
        worker.params = params;
        exec.execute(future);

        return this;
    }

    /**
     * Runs a plain Runnable on the same pool, without status, handler or callbacks.
     */
    public static void execute(Runnable runnable) {
        sDefaultExecutor.execute(runnable);
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped; values already posted still reach
        // onProgressUpdate.
        if (!isCancelled()) {
            getHandler().obtainMessage(MESSAGE_POST_PROGRESS,
                    new AsyncTaskResult<Progress>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class AsyncTaskResult<Data> {
        final AsyncTask2 task;
        final Data[] data;

        @SuppressWarnings("unchecked")
        AsyncTaskResult(AsyncTask2 task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {
        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The work to perform.
     *
     * @param params The parameters of the task.
     * @return A result.
     */
    protected abstract Result doInBackground2(Params... params);

    private static class ExpandingRejectedHandler implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Doubles the maximum and resubmits, so under load the pool keeps growing (17, 34, 68
            // threads with 8 CPUs) instead of rejecting; after shutdown the task is dropped
            // without an exception.
            if (!executor.isShutdown()) {
                executor.setMaximumPoolSize(executor.getMaximumPoolSize() * 2);
                executor.execute(r);
            }
        }
    }


}
