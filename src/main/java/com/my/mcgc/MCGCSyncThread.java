/*
 * Runs one background thread that, while the current session is valid, reads locally recorded
 * achievement and leaderboard changes and queues a server request for each through the session. A
 * change leaves the local database only from a request's callback, so unsent changes survive
 * failures and are retried on later passes. start and stop are synchronized on the instance.
 * MCGCSession starts the thread once a session is authorized and stops it on close.
 */
package com.my.mcgc;

/**
 * @brief Synchronizing local and server achievements and leaderboards progresses
 */
class MCGCSyncThread {
	
	/**
	 * Pause after each pass. It begins once the pass has queued its requests, not after their
	 * responses arrive.
	 */
	private final static long SLEEP_TIME_MS = 5000L;
	
	
	private Thread mThread;
	
	
	/**
	 * The change is deleted only on success or permission error SERVER_ERROR_PERMISSION, so other
	 * failures are retried on the next pass.
	 */
	private static void sendAchievement(final MCGCDbHistoryTableHelper.Change change, MCGCSession session) {
		MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_SET);
		request.putParam("achievement", change.entityId);
		request.putParam("progress", String.valueOf(change.entityValue));
		request.setCallback(new MCGCRequest.ResponseCallback() {

			@Override
			public void onResponse(MCGCResponse response, MCGCException exception) {
				if (response != null) {
					if (response.isError()) {
						// A permission error deletes the change instead of retrying it, so the
						// change is not resent on every pass.
						if (response.getError().getCode() == MCGCException.SERVER_ERROR_PERMISSION) {
							MCGCDatabaseHelper.deleteChange(change);
					    	MCGCLog.error(String.format("Fail to send progress '%d' of achievement '%s' because app has no appropriate permissions", change.entityValue, change.entityId), response.getError());
						} else {
							MCGCLog.error(String.format("Fail to send progress '%d' of achievement '%s'", change.entityValue, change.entityId), response.getError());
						}
					} else {
						MCGCDatabaseHelper.deleteChange(change);
						MCGCLog.verbose("Progress '%d' of achievement '%s' has been successfully sent", change.entityValue, change.entityId);
					}
				} else {
					MCGCLog.error(String.format("Fail to send progress '%d' of achievement '%s'", change.entityValue, change.entityId), exception);
				}
			}
			
		});
		// An invalid session calls back at once with a null response, which lands in the last
		// branch and keeps the change.
		session.performRequest(request);
	}


	/**
	 * Same flow as sendAchievement, but for a leaderboard score with "rating" and "value" params.
	 * A change is removed only on success or on a permission error.
	 */
	private static void sendScore(final MCGCDbHistoryTableHelper.Change change, MCGCSession session) {
		MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARD_SET);
		request.putParam("rating", change.entityId);
		request.putParam("value", String.valueOf(change.entityValue));
		request.setCallback(new MCGCRequest.ResponseCallback() {

			@Override
			public void onResponse(MCGCResponse response, MCGCException exception) {
				if (response != null) {
					if (response.isError()) {
						if (response.getError().getCode() == MCGCException.SERVER_ERROR_PERMISSION) {
							MCGCDatabaseHelper.deleteChange(change);
					    	MCGCLog.error(String.format("Fail to send score '%d' of leaderboard '%s' because app has no appropriate permissions", change.entityValue, change.entityId), response.getError());
						} else {
							MCGCLog.error(String.format("Fail to send score '%d' of leaderboard '%s'", change.entityValue, change.entityId), response.getError());
						}
					} else {
						MCGCDatabaseHelper.deleteChange(change);
						MCGCLog.verbose("Score '%d' of leaderboard '%s' has been successfully sent", change.entityValue, change.entityId);
					}
				} else {
					MCGCLog.error(String.format("Fail to send score '%d' of leaderboard '%s'", change.entityValue, change.entityId), exception);
				}
			}
			
		});
		session.performRequest(request);
	}
	
	
	/**
	 * Does nothing while a thread is running. After stop, a fresh thread and runnable are created.
	 */
	synchronized void start() {
		if (mThread == null) {
			mThread = new Thread(new SyncRunnable());
			mThread.start();
		}
	}
	
	
	synchronized void stop() {
		if (mThread != null) {
			// The interrupt either wakes the sleep, which then returns, or is seen by the loop
			// condition. A pass already in progress still finishes first.
			mThread.interrupt();
			mThread = null;
		}
	}

	
	private class SyncRunnable implements Runnable {

		@Override
		public void run() {
			// Each loop checks its own thread, so a later start() does not keep a stopped loop
			// running.
			while (!Thread.currentThread().isInterrupted()) {
	        	// The session is read on each pass, so a session replaced by MCGCSession.start or
	        	// startWithSocial is picked up without restarting the thread.
	        	final MCGCSession session = MCGCSession.currentSession();
	        	
	        	// No session started yet means nothing to send.
	        	if (session != null && session.isValid()) {
		        	// post each current-player-based achievement change
		        	for (MCGCDbHistoryTableHelper.Change change : MCGCDatabaseHelper.getAchievementChanges(session.getCurrentPlayerId())) {
		        		sendAchievement(change, session);
		        	}
		        	
		        	// post each player-independent achievement change
		        	for (MCGCDbHistoryTableHelper.Change change : MCGCDatabaseHelper.getAchievementChanges(MCGCPlayer.NO_PLAYER_ID)) {
		        		// These changes have no owner, so the change object is given the current
		        		// player before sending. The request itself gets the player id from
		        		// performRequest.
		        		change.playerId = session.getCurrentPlayerId();
		        		sendAchievement(change, session);
		        	}
		        	
		        	// Unlike achievements, only the current player's score changes are read; there
		        	// is no pass for NO_PLAYER_ID.
		        	for (final MCGCDbHistoryTableHelper.Change change : MCGCDatabaseHelper.getLeaderboardChanges(session.getCurrentPlayerId())) {
		        		sendScore(change, session);
		        	}
	        	}
	            try {
	                Thread.sleep(SLEEP_TIME_MS);
	            } catch (InterruptedException e) {
	            	MCGCLog.verbose("Sync thread has been stopped");
	            	return;
	            }
			}
		}
	
	}
	
}
