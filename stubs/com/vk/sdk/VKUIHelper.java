// Stand-in for the VK SDK's activity helper (the served VK SDK lacks the members this project
// calls): it keeps the activity the SDK's dialogs would be shown over.
package com.vk.sdk;

import android.app.Activity;

public class VKUIHelper {
    private static Activity sTopActivity;

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }
}
