package com.my.mcgc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;

/**
 * @brief Represents a session
 * 
 * Every session may be valid or invalid. Only valid sessions will allow you to perform requests.
 * A session is valid when it has a player id, a token and an expiration date in the future.
 */
public class MCGCSession {
	
	
	/** Represents a block for receiving callback from authorization */
	public interface AuthorizeCallback {
		public void onAuthorize(MCGCSession session, MCGCException exception);
	}
	
	
	/**
	 * Delay between session start and calling
	 * MCGCAchievementProgress::fetchFromServer and MCGCAchievementInfo::fetchFromServer
	 */
	public static long FETCH_ACHIEVEMENT_LIST_DELAY_MS = 10000;
	
	
	/**
	 * Stores player id, token and expiration date that start() reads back.
	 */
	private static final String PREFERENCE_NAME = "my.com.mcgc.session_info";
	

	private static final String PREF_TOKEN = "token";


	private static final String PREF_USER_ID = "user_id";
	
	
	private static final String PREF_EXPIRATION_DATE = "expiration_date";

	
	/**
	 * Replaced by every start() or startWithSocial() call; older sessions are not closed here.
	 */
	private static MCGCSession mCurrentSession;


	private long mExpirationDate;


	private MCGCPlayer mPlayer;


	private long mPlayerId;


	private String mToken;
	
	
	private final MCGCQueue mQueue;

	
	private final MCGCSyncThread mSyncThread;
	
	
	/**
	 * Runs the request on the pool; if the pool queue is full the runnable is dropped and the
	 * callback never fires.
	 */
	private void authorizeUser(final MCGCAuthParams params, AuthorizeCallback listener) {
		final AuthorizeCallback callback = new AuthorizeCallbackUiHelper(listener);
		MCGCThreadUtil.invokeInBackground(new Runnable() {

			@Override
			public void run() {
				MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
				params.putIntoRequest(request);
				try {
					MCGCResponse response = request.execute();
					MCGCLog.verbose("Auth response: %s", response.toString());
					if (response.isError()) {
						callback.onAuthorize(null, response.getError());
					} else {
						// Parse must succeed before anything is saved, so a malformed response
						// leaves stored session info untouched.
						parseAuthResponse(response);
						saveSessionInfo();
						callback.onAuthorize(MCGCSession.this, null);
						// Starting after the callback lets the caller see the session before
						// queued requests begin.
						onSessionStarted();

						MCGCSocialTracker.instance().sendUserInfo(mPlayer, mToken, mExpirationDate);
					}
				} catch (MCGCException exception) {
					MCGCLog.error("Fail to auth", exception);
					callback.onAuthorize(null, exception);
				} catch (JSONException e) {
					MCGCLog.error("Fail to auth", e);
					callback.onAuthorize(null, new MCGCException(MCGCException.ERROR_PARSE_SERVER_RESPONSE, e));
				}
			}

		});
	}
	
	
	/**
	 * Gets a reference to current session
	 * @return Current session or null
	 */
	public static MCGCSession currentSession() {
		return mCurrentSession;
	}
	
	
	/**
	 * A player id of -1 keeps the session invalid until authorization fills it in.
	 */
	private MCGCSession() {
		mQueue = new MCGCQueue();
		mSyncThread = new MCGCSyncThread();
		mPlayerId = MCGCPlayer.NO_PLAYER_ID;
	}
	
	
	private void onSessionStarted() {
		mQueue.start();
		mSyncThread.start();
		// Achievement lists are fetched on the main looper after a delay, not right at start.
		new Handler(MCGC.appContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            	MCGCAchievementProgress.fetchFromServer();
            	MCGCAchievementInfo.fetchFromServer();
            }
        }, FETCH_ACHIEVEMENT_LIST_DELAY_MS);
	}
	
	
	private void parseAuthResponse(MCGCResponse response) throws JSONException {
		// Any missing field throws JSONException and the whole auth fails.
		mPlayerId = response.dataAsObject().getLong("id");
		mToken = response.dataAsObject().getString("token");
		mExpirationDate = response.dataAsObject().getLong("expire_date");
		
		mPlayer = MCGCPlayer.fromJSONObject(response.dataAsObject());
		MCGCDatabaseHelper.writePlayer(mPlayer);
	}
	
	
	private void saveSessionInfo() {
		SharedPreferences.Editor editor = MCGC.appContext()
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit();
		editor.putLong(PREF_USER_ID, mPlayerId);
		editor.putString(PREF_TOKEN, mToken);
		editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
		editor.commit();
	}
	
	
	/**
	 * Creates and starts a new session
	 * If saved session information exists and is not expired, new session will be valid
	 * and is authorized silently in background.
	 * Otherwise, you need to authorize with @ref startWithSocial.
	 * @return New session object
	 */
	public static MCGCSession start() {
		// The session is returned at once; silent authorization finishes later in the background.
		MCGCSession session = new MCGCSession();
		session.tryLoadSessionInfo();
		session.trySilentAuthorization();
		mCurrentSession = session;
		return session;
	}
	
	
	/**
	 * Creates a new session and authorizes it with the given params
	 * @param params Authorization params
	 * @param callback Receives new session or an exception in case of error
	 */
	public static void startWithSocial(MCGCAuthParams params, AuthorizeCallback callback) {
		MCGCSession session = new MCGCSession();
		session.authorizeUser(params, callback);
		mCurrentSession = session;
	}
	
	
	private void tryLoadSessionInfo() {
		SharedPreferences preferences = MCGC.appContext()
				.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mPlayerId = preferences.getLong(PREF_USER_ID, MCGCPlayer.NO_PLAYER_ID);
		// Defaults (-1 and "") make isValid() false when nothing was stored.
		mToken = preferences.getString(PREF_TOKEN, "");
		mExpirationDate = preferences.getLong(PREF_EXPIRATION_DATE, -1);
		mPlayer = MCGCDatabaseHelper.readPlayer(mPlayerId);
	}
	
	
	private void trySilentAuthorization() {
		// Stored info that is missing or expired skips the server call entirely, leaving an
		// invalid session.
		if (!isValid()) {
			return;
		}
		MCGCThreadUtil.invokeInBackground(new Runnable() {

			@Override
			public void run() {
				MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
				request.putParam("mcgc_id", String.valueOf(mPlayerId));
				request.putParam("mcgc_token", mToken);
				try {
					MCGCResponse response = request.execute();
					MCGCLog.verbose("Auth response: %s", response.toString());
					if (response.isError()) {
						MCGCLog.error("Fail to auth silently", response.getError());
						mQueue.start();
					} else {
						parseAuthResponse(response);
						saveSessionInfo();
						onSessionStarted();
					}
				} catch (Exception exception) {
					MCGCLog.error("Fail to auth silently", exception);
					// Requests still run with the stored token, so each one gets its own answer.
					mQueue.start();
				}
			}
			
		});
	}
	
	
	/**
	 * Closes current session
	 * Just release all resources corresponding to session
	 * @remarks After calling this, all calls of @ref performRequest will fail
	 */
    public void close() {
    	mQueue.stop();
    	mSyncThread.stop();
    	mPlayerId = MCGCPlayer.NO_PLAYER_ID;
    	mToken = "";
    	mExpirationDate = -1;
    	mPlayer = null;
    }
    
    
    /**
     * Closes session and clears saved session info
     */
    public void closeAndClear() {
    	close();
    	// Overwrites stored info with the reset values (-1, "", -1), which later loads treat as
    	// invalid.
    	saveSessionInfo();
    }
    
    
	/**
	 * Get a local copy of current player
	 * @return Copy of current player or null
	 */
	public MCGCPlayer currentPlayer() {
		return mPlayer != null ? mPlayer.copy() : null;
	}
	
	
	/**
	 * Get current player's id
	 * @return id of a current player
	 */
	public long getCurrentPlayerId() {
		return mPlayerId;
	}
	
	
	/**
	 * Check if session has all fields valid
	 * @return Is session valid
	 */
    public boolean isValid() {
    	// The expiration is compared with MCGCUtils.unixTimestamp(), so both must use the same
    	// unit.
    	return mPlayerId > 0
    			&& mToken != null
    			&& mToken.length() > 0
    			&& mExpirationDate > MCGCUtils.unixTimestamp();
    }
	
    
    void performRequest(MCGCRequest request) {
        if (isValid()) {
		    request.putParam("mcgc_id", String.valueOf(mPlayerId));
		    request.putParam("mcgc_token", mToken);
            mQueue.add(request);
        } else {
            // Invalid sessions fail requests at once with ERROR_NOT_VALID_SESSION instead of
            // queueing them.
            request.invokeCallback(null, new MCGCException(MCGCException.ERROR_NOT_VALID_SESSION));
        }
	}
    
    
    void setCurrentPlayer(MCGCPlayer player) {
    	mPlayer = player.copy();
    }
	
	
	/** Delivers authorization callbacks on the main thread */
	private static class AuthorizeCallbackUiHelper implements AuthorizeCallback {
		private final Handler mMainHandler;
		private final AuthorizeCallback mCallback;
		
		
		AuthorizeCallbackUiHelper(AuthorizeCallback callback) {
			mCallback = callback;
			mMainHandler = new Handler(MCGC.appContext().getMainLooper());
		}
		
		@Override
		public void onAuthorize(final MCGCSession session, final MCGCException exception) {
			if (mCallback != null) {
	  			mMainHandler.post(new Runnable() {
	  				@Override
	  				public void run() {
	      				mCallback.onAuthorize(session, exception);
	  	   			}
	  			});
			}
		}
	}
	
}
