// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): an SDK error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
