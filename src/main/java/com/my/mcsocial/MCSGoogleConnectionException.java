/*
 * Wraps a Google Play services ConnectionResult as an MCSocialException, taking its error code and
 * text, and keeps the result so package code can read it back. isServiceProblem reports whether
 * the failure is Play services itself being missing, outdated or disabled.
 */
package com.my.mcsocial;

import com.google.android.gms.common.ConnectionResult;

public class MCSGoogleConnectionException extends MCSocialException {
    
    private ConnectionResult mResult;
    
    MCSGoogleConnectionException(ConnectionResult result) {
        super(result.getErrorCode(), result.toString());
        mResult = result;
    }
    
    ConnectionResult connectionResult() {
        return mResult;
    }
    
    public boolean isServiceProblem() {
        boolean result;
        switch (mResult.getErrorCode()) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    
}
