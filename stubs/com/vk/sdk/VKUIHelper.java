// Stand-in for the VK SDK's activity helper (the served VK SDK lacks the members this project
// calls): the activity hooks, which the SDK's dialogs would need and this project does not show.
package com.vk.sdk;

import android.app.Activity;

public class VKUIHelper {
    /**
     * Empty, unlike VK's helper, which tracks the current activity.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
