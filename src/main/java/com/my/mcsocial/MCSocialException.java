/*
 * Wraps network errors in one exception type that carries a numeric code, -1 when none is known.
 * The static factories translate Facebook, Twitter and Mail.Ru error shapes into it.
 */
package com.my.mcsocial;

import com.facebook.FacebookRequestError;

import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Ошибка социальной сети: код ошибки сети (или -1) и её описание.
 */
public class MCSocialException extends Exception {

    private final int mCode;

    public MCSocialException() {
        // Constructors without a code use -1, the same value a missing error_code gives.
        mCode = -1;
    }

    public MCSocialException(Throwable cause) {
        super(cause);
        mCode = -1;
    }

    public MCSocialException(String message, Throwable cause) {
        super(message, cause);
        mCode = -1;
    }

    public MCSocialException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    static MCSocialException fromFacebook(FacebookRequestError error) {
        return new MCSocialException(error.getErrorCode(), error.getErrorMessage());
    }

    static MCSocialException fromTwitter(TwitterException exception) {
        return new MCSocialException(exception.getErrorCode(), exception.getMessage());
    }

    /** Mail.ru answers errors as {"error": {"error_code": ..., "error_msg": ...}}. */
    static MCSocialException fromMailRu(JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        // Without an error object, the whole response text becomes the message with code -1. With
        // one, {"error":{"error_code":100,"error_msg":"bad"}} gives code 100 and message "bad". A
        // missing error_code gives -1 and a missing error_msg gives an empty message.
        if (error == null) {
            return new MCSocialException(-1, response.toString());
        }
        return new MCSocialException(error.optInt("error_code", -1), error.optString("error_msg"));
    }
}
