package com.my.mcgc;

/**
 * @brief Search parameters for achievements and leaderboards
 */
public class MCGCSearchParams {
	
	
	/**
	 * Each "IsSet" flag below keeps unset values out of the request, since 0 is a valid limit or
	 * bound.
	 */
	private String mKey;
	
	
	private int mLimit;

	
	private long mParamMax;

	
	private long mParamMin;
	
	
	private boolean mParamMinIsSet = false;
	
	
	private boolean mParamMaxIsSet = false;
	
	
	private boolean mLimitIsSet = false;
	
	
	/**
	 * Get key of a filter
	 * @return Key of a filter
	 */
	public String key() {
		return mKey;
	}
	
	
	/**
	 * Get max count of requested items
	 * @return Limit count
	 */
	public int limit() {
		return mLimit;
	}
	
	
	/**
	 * Get maximum of an item parameter
	 * @return Max parameter
	 */
	public long paramMax() {
		return mParamMax;
	}
	
	
	/**
	 * Get minimum of an item parameter
	 * @return Min parameter
	 */
	public long paramMin() {
		return mParamMin;
	}
	
	
	/**
	 * Adds only the filters that were set, so an empty params object adds nothing.
	 */
	void putIntoRequest(MCGCRequest request) {
		if (mKey != null) {
			request.putParam("key", mKey);	
		}
		if (mParamMinIsSet) {
			request.putParam("param_min", String.valueOf(mParamMin));	
		}
		if (mParamMaxIsSet) {
			request.putParam("param_max", String.valueOf(mParamMax));	
		}
		if (mLimitIsSet) {
			request.putParam("limit", String.valueOf(mLimit));	
		}
	}
	
	
	/**
	 * Sets a key for items filter
	 * @param key Key of a filter
	 */
	public void setKey(String key) {
		mKey = key;
	}
	
	
	/**
	 * Sets limit for requested items
	 * @param limit Max number of requested items
	 */
	public void setLimit(int limit) {
		mLimit = limit;
		mLimitIsSet = true;
	}
	
	
	/**
	 * Sets maximum value of items parameter
	 * @param max Max value of a parameter
	 */
	public void setParamMax(long max) {
		mParamMax = max;
		mParamMaxIsSet = true;
	}
	
	
	/**
	 * Sets minimum value of items parameter
	 * @param min Min value of a parameter
	 */
	public void setParamMin(long min) {
		mParamMin = min;
		mParamMinIsSet = true;
	}

}
