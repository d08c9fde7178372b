// Stand-in for Google Play services (not to be had here): an achievement as the signed-in player has it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String mId;

    Achievement(String id) {
        mId = id;
    }

    public String getAchievementId() {
        return mId;
    }
}
