package com.my.mcgc;

/**
 * @brief Authorization through a VKontakte account
 */
public class MCGCAuthParamsVk extends MCGCAuthParams {

	private final String mVkUserId;

	/**
	 * @param vkUserId Id of the player's VKontakte account
	 */
	public MCGCAuthParamsVk(String vkUserId) {
		mVkUserId = vkUserId;
	}

	@Override
	void putIntoRequest(MCGCRequest request) {
		// The request gets the network's name under social and the account id under social_id.
		request.putParam("social", MCGCSocial.VKONTAKTE.getSocialName());
		request.putParam("social_id", mVkUserId);
	}
}
