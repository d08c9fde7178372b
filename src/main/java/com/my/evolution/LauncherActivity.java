/*
 * Decides at launch whether the main activity can start now or the expansion file must be fetched
 * first. onCreate exits when MainActivity is already running. Otherwise, when not in single-APK
 * mode, it checks for the main OBB file and either starts MainActivity or opens a downloader
 * activity under request code 1. When the downloader returns, onActivityResult checks the file
 * again and starts MainActivity only if the file is present. The launcher finishes on every path
 * except while the downloader is open.
 */
package com.my.evolution;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import custom.downloader.SimpleDownloaderActivity;

import global.utility.AppUtility;

import google.downloader.DownloaderActivity;

import java.io.File;

import ru.lenovo.banner_2;

public class LauncherActivity extends Activity {
    private static final String TAG = "EVO_LauncherActivity";

    private boolean doesFileExist(String filePath) {
        File obbFile = new File(filePath);
        return obbFile.exists();
    }

    /**
     * AppUtility.isCustomDownloader chooses the downloader, and both use request code 1, which
     * onActivityResult matches. Only DownloaderActivity receives this class's name as the
     * mainActivity extra.
     */
    private void fetchObb() {
        if (AppUtility.isCustomDownloader(getApplicationContext())) {
            Intent launchIntent = new Intent(this, SimpleDownloaderActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(launchIntent, 1);
        } else {
            Intent launchIntent = new Intent(this, DownloaderActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launchIntent.putExtra("mainActivity", this.getClass().getName());
            startActivityForResult(launchIntent, 1);
        }
    }

    /**
     * Passes the flags that MainActivity reads as extras. useSingleApk is the given argument, and
     * the other flags come from AppUtility.
     */
    private void startMainActivity(boolean fromCache) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("useSingleApk", fromCache);
        i.putExtra("useAmazonServices", AppUtility.useAmazonServices(this));
        i.putExtra("useGoogleServices", AppUtility.useGoogleServices(this));
        i.putExtra("useIDreamSky", AppUtility.useIDreamSky(this));
        i.putExtra("useGameClub", AppUtility.useGameClub(this));
        i.putExtra("billingType", AppUtility.billingType(this));

        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the file on disk decides. A download that failed or was
        // cancelled therefore ends the launcher without starting the game.
        if (requestCode == 1) {
            String expPath = AppUtility.getExpansionFilePath(this);
            if (expPath == null) {
                Log.e(TAG, "onActivityResult: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "expPath: " + expPath);
            String mainPath = AppUtility.getMainObbPath(this);
            if (TextUtils.isEmpty(mainPath)) {
                Log.e(TAG, "onActivityResult: external storage is not available.");
                finish();
                return;
            }
            Log.i(TAG, "mainPath: " + mainPath);

            if (doesFileExist(mainPath)) {
                // This path is reached only through fetchObb, which runs only when single-APK mode
                // is off, so false matches onCreate.
                startMainActivity(false);
                finish();
            } else {
                Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        banner_2.lenovo(this);
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Clears any leftover download notification through the downloader's notification id.
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (manager!=null) {
            manager.cancel(SimpleDownloaderActivity.DOWNLOADING_NOTIFY_ID);
        }
        // When MainActivity is already running, the launcher closes without starting it again.
        if (MainActivity.isRunning()) {
            Log.e(TAG, "onCreate: MainActivity already running.");
            finish();
        } else{

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            boolean useSingleApk = AppUtility.useSingleApk(this);
            if (!useSingleApk) {
                String expPath = AppUtility.getExpansionFilePath(this);
                if (expPath == null) {
                    Log.e(TAG, "onCreate: external storage is not available.");
                    finish();
                } else {
                    Log.i(TAG, "expPath: " + expPath);

                    String mainPath = AppUtility.getMainObbPath(this);
                    if (TextUtils.isEmpty(mainPath)) {
                        Log.e(TAG, "onCreate: external storage is not available.");
                        finish();
                    } else {
                        Log.i(TAG, "mainPath: " + mainPath);

                        if (doesFileExist(mainPath)) {
                            // useSingleApk is always false in this branch.
                            startMainActivity(useSingleApk);
                            finish();
                        } else {
                            Log.w(TAG, "onCreate: external obb is not downloaded yet.");
                            fetchObb();
                        }
                    }
                }
            } else {
                startMainActivity(useSingleApk);
                finish();
            }
        }

        // Runs on every path, after finish() on most of them, because finish() does not end
        // onCreate.
        Video.init(this);
    }
}
