/*
 * Hosts the Unity player as its whole content and wires the social SDK and Google Play Games
 * sign-in into the activity lifecycle. onCreate builds everything in order: static hooks, the
 * player view, the social SDK, then the GameHelper and the game saver that shares it, ending with
 * the request stub the game reaches through getRequestsStub. The start, stop and activity-result
 * callbacks forward to the social lifecycle, the helper and the saver.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.example.games.basegameutils.GameHelper;
import com.my.AppResources;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: it hosts the Unity player and joins the project's classes to it.
 */
public class MainActivity extends Activity {
    private static final String TAG = "EVO_MainActivity";
    /**
     * Static, so other code can read it without a reference to the activity; it is true from
     * onCreate until onDestroy.
     */
    private static boolean mIsRunning = false;
    private GameHelper mHelper;
    private GoogleGameSaver mGameSaver;

    public static boolean isRunning() {
        return mIsRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsRunning = true;
        Log.i(TAG, "onCreate billingType=" + getIntent().getStringExtra("billingType")
                + " useGoogleServices=" + getIntent().getBooleanExtra("useGoogleServices", false));

        UnityPlayer.currentActivity = this;
        AppResources.context = getApplicationContext();
        setContentView(new UnityPlayer(this));
        MCSocial.init(this);
        MCSLifecycle.onCreate(this);

        // Asks for both the games and the snapshot clients; the listener below only logs the
        // outcome.
        mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_SNAPSHOT);
        mHelper.setup(new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed() {
                Log.w(TAG, "Google sign-in failed");
            }

            @Override
            public void onSignInSucceeded() {
                Log.i(TAG, "Google sign-in succeeded");
            }
        });
        // The saver shares this helper; the callback given to its wrapper is empty because the
        // interface declares no methods.
        mGameSaver = new GoogleGameSaver(this, mHelper);
        mGameSaver.createGoogleApiWrapper(new DriveChangeCallback() {
        });
        // getRequestsStub asks the saver for the stub, so the game should call it only after
        // onCreate has run.
        mGameSaver.createRequestsStub();
    }

    /**
     * The game's scripts take their save requests' entry from here.
     */
    public UnityRequestsStub getRequestsStub() {
        return mGameSaver.getRequestsStub();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MCSLifecycle.onStart(this);
        mHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MCSLifecycle.onStop(this);
        mHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
        // Both the social SDK and the saver get every result, whatever its request code.
        mGameSaver.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so isRunning turns false as soon as teardown starts.
        mIsRunning = false;
        super.onDestroy();
    }
}
