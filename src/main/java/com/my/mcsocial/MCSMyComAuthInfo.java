package com.my.mcsocial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My.com OAuth2 session: the tokens (times in epoch seconds) and the signed-in user.
 */
public class MCSMyComAuthInfo {
    private String mAccessToken;
    private String mRefreshToken;
    private long mExpirationDate;
    private String mUserId;
    private String mUserName;

    /** Reads the token reply; expires_in counts from issuedAtSec. */
    void setTokenInfo(String json, long issuedAtSec) throws JSONException {
        JSONObject token = new JSONObject(json);
        mAccessToken = token.getString("access_token");
        // The refresh token is optional; when absent it becomes an empty string.
        mRefreshToken = token.optString("refresh_token", "");
        // Absolute expiry: issued at 1000 with expires_in 3600 gives 4600. A missing expires_in
        // throws JSONException.
        mExpirationDate = issuedAtSec + token.getLong("expires_in");
    }

    /** Reads the check reply for the access token. */
    void setUserInfo(String json) throws JSONException {
        JSONObject user = new JSONObject(json);
        // Required: a reply without uid throws, after the token fields were already set.
        mUserId = user.getString("uid");
        mUserName = user.optString("name", "");
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String refreshToken() {
        return mRefreshToken;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

    public String userId() {
        return mUserId;
    }

    public String userName() {
        return mUserName;
    }
}
