package com.my.mcgc;

import android.content.Context;

/**
 * @brief Entry point of the game center client
 *
 * The game calls init() once, before any other call, with its credentials and the address of the
 * game-center API.
 */
public class MCGC {

	private static Context mAppContext;

	private static long mGameId;

	private static String mGameSecret;

	private static boolean mReadOnly;

	/**
	 * Stays MCGCRequest.API_URL until init replaces it.
	 */
	private static String mApiUrl = MCGCRequest.API_URL;

	/**
	 * @param context Any context of the application
	 * @param gameId Game id given by the game center
	 * @param gameSecret Secret that signs every request
	 * @param readOnly True when the game may only read (no scores, progress or player changes)
	 * @param apiUrl Address of the game-center API
	 */
	public static void init(Context context, long gameId, String gameSecret, boolean readOnly, String apiUrl) {
		// The application context is kept, so no activity outlives its screen here.
		mAppContext = context.getApplicationContext();
		mGameId = gameId;
		mGameSecret = gameSecret;
		mReadOnly = readOnly;
		mApiUrl = apiUrl;
	}

	/**
	 * Before init, these return the defaults: null, 0 or false.
	 */
	static String apiUrl() {
		return mApiUrl;
	}

	static Context appContext() {
		return mAppContext;
	}

	static long gameId() {
		return mGameId;
	}

	static String gameSecret() {
		return mGameSecret;
	}

	static boolean isReadOnly() {
		return mReadOnly;
	}
}
