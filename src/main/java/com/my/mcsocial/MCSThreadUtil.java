/*
 * Runs the library's background tasks on one shared pool with a thread per available processor and
 * room for 25 waiting tasks.
 */
package com.my.mcsocial;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor for MCSocial library's background tasks
 */
class MCSThreadUtil {
    private static ThreadPoolExecutor mExecutor;
    private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes are equal, so the pool never grows past the processor count and extra
     * tasks wait in the queue.
     */
    private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;
    private static final int POOL_ALIVE_TIME_SEC = 5;

    static {
        mExecutor = new ThreadPoolExecutor(
                POOL_CORE_SIZE,
                POOL_MAX_SIZE,
                POOL_ALIVE_TIME_SEC,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(25));
    }

    static void invokeInBackground(Runnable runnable) {
        // When the queue is full the runnable is dropped and only logged, never run, and the
        // caller gets no signal of this.
        if (mExecutor.getQueue().remainingCapacity() > 0) {
            mExecutor.execute(runnable);
            MCSLog.v(String.format("Current pool size: %d. Active threads count: %d. " +
                    "Blocking queue remaining capacity: %d",
                    mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));
        } else {
            MCSLog.error("Thread pool blocking queue is full. Something went wrong...");
        }
    }
}
