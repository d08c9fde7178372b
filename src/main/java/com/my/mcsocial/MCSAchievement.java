/*
 * Wraps a Google Play Games achievement and exposes its id; only code in this package can create
 * one.
 */
package com.my.mcsocial;

import com.google.android.gms.games.achievement.Achievement;

/**
 * Ачивка Google Play Games из списка ачивок.
 */
public class MCSAchievement {
    private final Achievement mAchievement;

    MCSAchievement(Achievement achievement) {
        mAchievement = achievement;
    }

    public String achievementId() {
        return mAchievement.getAchievementId();
    }
}
