package com.my.mcgc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MCGCThreadUtil {

	private static final int POOL_ALIVE_TIME_SEC = 5;

	private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
	
	private static final int POOL_MAX_SIZE = MCGCThreadUtil.POOL_CORE_SIZE;

	/**
	 * Core and max sizes are equal, so the pool never grows past the CPU count; extra work waits
	 * in a 25-slot queue.
	 */
	private static ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE,
			POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(25));

	static synchronized void invokeInBackground(Runnable runnable) {
		// When the queue is full the task is dropped after logging, so the execute() rejection
		// exception is never thrown here; callers take turns, so no other task fills the queue
		// between the check and execute.
		if (mExecutor.getQueue().remainingCapacity() > 0) {
			mExecutor.execute(runnable);
			MCGCLog.verbose(String.format("Current pool size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
					mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));
		} else {
			MCGCLog.error("Thread pool blocking queue is full. Something went wrong...");
		}
	}

}
