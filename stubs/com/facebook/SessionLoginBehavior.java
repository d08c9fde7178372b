// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): how a session signs in.
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * The SDK also has SSO_ONLY and SUPPRESS_SSO; this stub has only this value.
     */
    SSO_WITH_FALLBACK
}
