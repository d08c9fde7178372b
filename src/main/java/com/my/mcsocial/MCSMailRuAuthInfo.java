/*
 * Holds Mail.ru OAuth tokens, expiry and user id, built from a login redirect URL, a token
 * endpoint JSON reply or the app's shared preferences, and written back with save. Expiry is
 * stored as absolute epoch seconds, and MCSMailRu uses isValid as its logged-in test.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMailRuAuthInfo {

  private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mailru";
  private static final String PREF_ACCESS_TOKEN = "access_token";
  private static final String PREF_REFRESH_TOKEN = "refresh_token";
  private static final String PREF_EXPIRATION_DATE = "expiration_date";
  private static final String PREF_USER_ID = "user_id";

  private String mAccessToken;
  private String mRefreshToken;
  private long mExpirationDate;
  private String mUserId;

  private MCSMailRuAuthInfo() {
  }

  /**
   * Removes every key in this preference file, not just the four written by save.
   */
  public static void clearSaved(Context context) {
    SharedPreferences prefs
        = context.getSharedPreferences(PREFERENCE_NAME, 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear().commit();
  }

  static MCSMailRuAuthInfo fromJSON(String json) throws JSONException {
    JSONObject jsonObject = new JSONObject(json);
    String refreshToken = jsonObject.getString("refresh_token");
    long expiresIn = jsonObject.getLong("expires_in");
    String accessToken = jsonObject.getString("access_token");
    String userId = jsonObject.getString("x_mailru_vid");

    // Converts the relative lifetime to absolute seconds: at now 1,000,000 s and expires_in 3600,
    // the expiry is 1,003,600.
    long expDate = new Date().getTime() / 1000L + expiresIn;
    MCSMailRuAuthInfo info = new MCSMailRuAuthInfo();
    info.mAccessToken = accessToken;
    info.mRefreshToken = refreshToken;
    info.mExpirationDate = expDate;
    info.mUserId = userId;
    return info;
  }

  static MCSMailRuAuthInfo fromSuccessUrl(String url) {
    // Turning every # into ? lets Uri read fragment values as query parameters; a missing
    // expires_in makes parseLong throw NumberFormatException.
    Uri fragmentUri = Uri.parse(url.replace("#", "?"));
    String refreshToken = fragmentUri.getQueryParameter("refresh_token");
    String expiresIn = fragmentUri.getQueryParameter("expires_in");
    String accessToken = fragmentUri.getQueryParameter("access_token");
    String userId = fragmentUri.getQueryParameter("x_mailru_vid");

    long expDate = new Date().getTime() / 1000L + Long.parseLong(expiresIn);
    MCSMailRuAuthInfo info = new MCSMailRuAuthInfo();
    info.mAccessToken = accessToken;
    info.mRefreshToken = refreshToken;
    info.mExpirationDate = expDate;
    info.mUserId = userId;
    return info;
  }

  static MCSMailRuAuthInfo load(Context context) {
    SharedPreferences prefs
        = context.getSharedPreferences(PREFERENCE_NAME, 0);
    MCSMailRuAuthInfo info = new MCSMailRuAuthInfo();
    // Missing keys default to empty strings and 0, which isValid treats as logged out.
    info.mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, "");
    info.mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
    info.mExpirationDate = prefs.getLong(PREF_EXPIRATION_DATE, 0);
    info.mUserId = prefs.getString(PREF_USER_ID, "");
    return info;
  }

  public String accessToken() {
    return mAccessToken;
  }

  /**
   * The user id is kept; clearing the tokens alone makes isValid false.
   */
  public void clear() {
    mAccessToken = "";
    mRefreshToken = "";
    mExpirationDate = 0;
  }

  public long expirationDate() {
    return mExpirationDate;
  }

  /**
   * All four values must be present; expiry is only checked to be positive, not compared with the
   * current time.
   */
  public boolean isValid() {
    return mAccessToken.length() > 0 && mRefreshToken.length() > 0 && mUserId.length() > 0
        && mExpirationDate > 0;
  }

  public String refreshToken() {
    return mRefreshToken;
  }

  boolean save(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, 0);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
    editor.putString(PREF_REFRESH_TOKEN, mRefreshToken);
    editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
    editor.putString(PREF_USER_ID, userId());
    return editor.commit();
  }

  public String userId() {
    return mUserId;
  }
}
