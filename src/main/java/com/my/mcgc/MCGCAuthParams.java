package com.my.mcgc;

/**
 * @brief Parameters of a social authorization
 *
 * Used by MCGCSession.startWithSocial and MCGCPlayer.linkSocialToCurrentPlayer; see
 * MCGCAuthParamsVk.
 */
public abstract class MCGCAuthParams {

	/**
	 * Adds this authorization's fields to the request's parameters.
	 */
	abstract void putIntoRequest(MCGCRequest request);
}
