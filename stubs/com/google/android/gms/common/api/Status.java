// Stand-in for Google Play services (not to be had here): a status code and its message; 0 is success.
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int mCode;
    private final String mMessage;

    public Status(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getStatusCode() {
        return mCode;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // The real isSuccess() also accepts negative codes.
        return mCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mCode + ", message=" + mMessage + "}";
    }
}
