// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): the SDK's settings kept
// in preferences.
package com.supersonic.mediationsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SupersonicUtils {
    private static final String PREFS = "supersonic_sdk";
    private static final String IS_EVENTS_URL = "default_is_events_url";
    private static final String GENERAL_PROPERTIES = "general_properties";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getDefaultISEventsURL(Context context, String defaultUrl) {
        return prefs(context).getString(IS_EVENTS_URL, defaultUrl);
    }

    public static void saveDefaultISEventsURL(Context context, String url) {
        prefs(context).edit().putString(IS_EVENTS_URL, url).commit();
    }

    static void saveGeneralProperties(Context context, JSONObject properties) {
        prefs(context).edit().putString(GENERAL_PROPERTIES, properties.toString()).commit();
    }

    /** The general properties as the last run's worker found them. */
    public static JSONObject getGeneralProperties(Context context) {
        try {
            return new JSONObject(prefs(context).getString(GENERAL_PROPERTIES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
