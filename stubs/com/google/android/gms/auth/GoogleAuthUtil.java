// Stand-in for Google Play services (not to be had here): tokens for the accounts signed in to the app; each token is
// remembered with its account, so the stand-in's HTTP APIs can tell whose it is.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleAuthUtil {
    private static final Map<String, String> sTokens = new ConcurrentHashMap<String, String>();

    /**
     * There is no main-thread check here; Play services throws IllegalStateException when this is
     * called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException {
        if (!GoogleApiClient.isSignedIn(accountName)) {
            throw new UserRecoverableAuthException("The user has not signed in to the app with " + accountName);
        }
        String token = (scope.startsWith("audience:") ? "id." : "ya29.") + UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, accountName);
        return token;
    }

    /** The stand-in's own call: the account a token was given for, or null. */
    public static String accountForToken(String token) {
        return token == null ? null : sTokens.get(token);
    }
}
