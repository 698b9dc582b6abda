package com.unity3d.mediation.executorservice;

import androidx.annotation.NonNull;

import com.unity3d.mediation.reporting.ErrorReporter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed pool of threads that runs the SDK's background work. A task that throws is reported
 * through the {@link ErrorReporter}.
 */
public class WorkerExecutorService extends ThreadPoolExecutor {
    public static final String THREAD_NAME_PREFIX = "unity-mediation-thread-";

    @NonNull
    public final ErrorReporter errorReporter;

    public WorkerExecutorService(int threads, @NonNull ErrorReporter errorReporter) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new WorkerThreadFactory());
        this.errorReporter = errorReporter;
    }

    /**
     * Reports the throwable of a task; tasks given to {@code submit} keep it in their
     * {@link Future}, so it is taken from there.
     */
    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        if (throwable == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            try {
                ((Future<?>) runnable).get();
            } catch (CancellationException e) {
                // a cancelled task did not fail
            } catch (ExecutionException e) {
                throwable = e.getCause();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (throwable != null) {
            errorReporter.report(throwable);
        }
    }

    /**
     * Names the pool's threads so that ANR reports can tell them apart.
     */
    public static class WorkerThreadFactory implements ThreadFactory {
        public final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, THREAD_NAME_PREFIX + threadCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
