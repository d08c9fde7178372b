// Stand-in for Google's BaseGameUtils GameHelper (not to be had here): keeps the activity's
// Google API client signed in while the activity is started.
package com.google.example.games.basegameutils;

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

    public GameHelper(Activity activity, int clientsToUse) {
        mClient = new GoogleApiClient.Builder(activity).build();
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        if (mClient.connect()) {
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
