// Stand-in for Google Play services (not to be had here): the state of Play services on the device, and the screen that fixes a problem.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

public class GooglePlayServicesUtil {
    private static volatile int sServiceState = ConnectionResult.SUCCESS;

    /** The stand-in's own call for a test or run: Play services missing, outdated or disabled. */
    public static void setServiceState(int state) {
        sServiceState = state;
    }

    public static int serviceState() {
        return sServiceState;
    }

    public static PendingIntent getErrorPendingIntent(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        Intent intent = new Intent(activity, GoogleServicesActivity.class)
                .putExtra(GoogleServicesActivity.EXTRA_MODE, GoogleServicesActivity.MODE_FIX)
                .putExtra(GoogleServicesActivity.EXTRA_TEXT, "Play services need attention (code " + errorCode + ")");
        return PendingIntent.getActivity(activity, requestCode, intent, 0);
    }
}
