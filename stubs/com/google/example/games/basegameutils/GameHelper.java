// Stand-in for Google's BaseGameUtils GameHelper (not to be had here): keeps the activity's
// Google API client signed in while the activity is started.
package com.google.example.games.basegameutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_SNAPSHOT = 0x08;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mClient;
    private GameHelperListener mListener;

    /** Signs in with the device's first Google account. */
    public GameHelper(Activity activity, int clientsToUse) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE);
        mClient = new GoogleApiClient.Builder(activity)
                .setAccountName(accounts.length > 0 ? accounts[0].name : null).build();
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        if (mClient.blockingConnect()) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public void reconnectClient() {
        mClient.disconnect();
        onStart(null);
    }
}
