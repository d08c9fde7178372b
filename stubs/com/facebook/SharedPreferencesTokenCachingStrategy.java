// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): keeps a session's token in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferencesTokenCachingStrategy {
    private final SharedPreferences mPrefs;

    public SharedPreferencesTokenCachingStrategy(Context context) {
        mPrefs = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", Context.MODE_PRIVATE);
    }

    /**
     * The stub's save takes token, expiry and permissions as arguments, while the SDK class saves
     * and loads these values in a Bundle.
     */
    void save(String token, long expires, List<String> permissions) {
        mPrefs.edit().putString("token", token).putLong("expires", expires)
                .putString("permissions", TextUtils.join(",", permissions)).commit();
    }

    String token() {
        return mPrefs.getString("token", null);
    }

    long expires() {
        return mPrefs.getLong("expires", 0);
    }

    List<String> permissions() {
        String saved = mPrefs.getString("permissions", "");
        return saved.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(saved.split(",")));
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
