// Stand-in for Google Play services (not to be had here): a token the user has to allow first.
package com.google.android.gms.auth;

/**
 * There is no getIntent() here, unlike Play services.
 */
public class UserRecoverableAuthException extends Exception {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
