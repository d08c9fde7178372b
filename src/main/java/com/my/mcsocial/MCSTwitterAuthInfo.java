/*
 * Holds a Twitter session and persists it in its own SharedPreferences file. Instances come from a
 * twitter4j AccessToken after sign-in or from load; save writes the three values back, and
 * clearSaved or clear drop them. isValid counts the session as usable only when all three strings
 * are non-empty, which relies on load filling absent keys with empty strings.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Twitter OAuth session: the access token, its secret and the user id. Empty strings mean absent,
 * never null after load.
 */
class MCSTwitterAuthInfo {

  private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.twitter";
  private static final String PREF_ACCESS_TOKEN = "access_token";
  private static final String PREF_TOKEN_SECRET = "token_secret";
  private static final String PREF_USER_ID = "user_id";

  private String mAccessToken;
  private String mTokenSecret;
  private String mUserId;

  private MCSTwitterAuthInfo() {
  }

  static void clearSaved(Context context) {
    // Mode 0 is MODE_PRIVATE, and commit writes synchronously, with its result discarded.
    context.getSharedPreferences(PREFERENCE_NAME, 0).edit().clear().commit();
  }

  static MCSTwitterAuthInfo fromAccessToken(AccessToken token) {
    MCSTwitterAuthInfo info = new MCSTwitterAuthInfo();
    info.mAccessToken = token.getToken();
    info.mTokenSecret = token.getTokenSecret();
    // The numeric user id is stored as decimal text, so 12345 becomes "12345".
    info.mUserId = String.valueOf(token.getUserId());
    return info;
  }

  static MCSTwitterAuthInfo load(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, 0);
    MCSTwitterAuthInfo info = new MCSTwitterAuthInfo();
    info.mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, "");
    info.mTokenSecret = prefs.getString(PREF_TOKEN_SECRET, "");
    info.mUserId = prefs.getString(PREF_USER_ID, "");
    return info;
  }

  public String accessToken() {
    return mAccessToken;
  }

  public void clear() {
    mAccessToken = "";
    mTokenSecret = "";
    mUserId = "";
  }

  /**
   * Reads all three fields, so it needs an instance built by load, by fromAccessToken with
   * non-null token parts, or reset by clear.
   */
  public boolean isValid() {
    return mAccessToken.length() > 0 && mTokenSecret.length() > 0 && mUserId.length() > 0;
  }

  boolean save(Context context) {
    // Returns the result of commit, which is true when the values reached storage.
    return context.getSharedPreferences(PREFERENCE_NAME, 0).edit()
        .putString(PREF_ACCESS_TOKEN, mAccessToken)
        .putString(PREF_TOKEN_SECRET, mTokenSecret)
        .putString(PREF_USER_ID, mUserId)
        .commit();
  }

  public String tokenSecret() {
    return mTokenSecret;
  }

  public String userId() {
    return mUserId;
  }
}
