package com.my.mcgc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the session's requests one by one in a background thread, in the order they were added.
 * Requests added before start() wait for it.
 */
class MCGCQueue {

	private final BlockingQueue<MCGCRequest> mRequests = new LinkedBlockingQueue<MCGCRequest>();

	private Thread mThread;

	void add(MCGCRequest request) {
		// The queue is unbounded, so add never blocks.
		mRequests.add(request);
	}

	/**
	 * Calling start again while the thread runs changes nothing.
	 */
	synchronized void start() {
		if (mThread == null) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							// take() waits while the queue is empty and throws once the thread is
							// interrupted.
							MCGCRequest request = mRequests.take();
							try {
								request.executeWithCallback();
							} catch (RuntimeException e) {
								// A callback that throws must not end the queue: later requests still get answers.
								MCGCLog.error("Request callback failed", e);
							}
						}
					} catch (InterruptedException e) {
						MCGCLog.verbose("Request queue has been stopped");
					}
				}
			});
			mThread.start();
		}
	}

	synchronized void stop() {
		if (mThread != null) {
			// The thread sees the interrupt at its next loop check or take(). Queued requests
			// stay; a later start runs them on a new thread.
			mThread.interrupt();
			mThread = null;
		}
	}
}
