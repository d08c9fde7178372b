// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): an error the Graph answered.
package com.facebook;

public class FacebookRequestError {
    private final int mRequestStatusCode;
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int requestStatusCode, int errorCode, String errorMessage) {
        mRequestStatusCode = requestStatusCode;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return mRequestStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + mRequestStatusCode + ", errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
