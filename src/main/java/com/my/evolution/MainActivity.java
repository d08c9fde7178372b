package com.my.evolution;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.my.AppResources;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: it hosts the Unity player and joins the project's classes to it.
 */
public class MainActivity extends Activity {
    private static final String TAG = "EVO_MainActivity";
    private static boolean mIsRunning = false;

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
    }

    @Override
    protected void onDestroy() {
        mIsRunning = false;
        super.onDestroy();
    }
}
