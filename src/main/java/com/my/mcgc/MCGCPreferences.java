/*
 * Persists two achievement timestamps in a private SharedPreferences file: when the achievement
 * info list and the achievement progress list were last updated.
 */
package com.my.mcgc;

import android.content.Context;
import android.content.SharedPreferences;

class MCGCPreferences
{
    long getAchievementInfoListUpdateTime()
    {
        // Returns 0 until a value has been stored.
        return mPrefs.getLong(PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME, 0);
    }

    long getAchievementProgressListUpdateTime()
    {
        return mPrefs.getLong(PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME, 0);
    }

    void setAchievementInfoListUpdateTime(long time)
    {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        mPrefs.edit().putLong(PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME, time).commit();
    }

    void setAchievementProgressListUpdateTime(long time)
    {
        mPrefs.edit().putLong(PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME, time).commit();
    }

    private static final String PREFERENCE_NAME = "my.com.mcgc.preferences";
    private static final String PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME = "ach_list_info_upd_time";
    private static final String PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME = "ach_list_progress_upd_time";

    private MCGCPreferences()
    {
        mPrefs = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper, which needs MCGC.appContext() to be available already.
     */
    static MCGCPreferences instance()
    {
        return new MCGCPreferences();
    }

    private SharedPreferences mPrefs;
}
