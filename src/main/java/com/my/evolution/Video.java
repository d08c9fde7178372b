package com.my.evolution;

import android.app.Activity;

/**
 * Video playback for the game; init keeps the activity that the video view is shown in.
 */
public class Video {
    private static Activity mActivity;

    public static void init(Activity activity) {
        // Static: the last activity passed here is kept for all callers.
        mActivity = activity;
    }
}
