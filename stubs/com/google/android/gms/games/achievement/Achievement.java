// Stand-in for Google Play services (not to be had here): an achievement as the signed-in player has it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final String mName;
    private final int mType;
    private final int mState;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    Achievement(String id, String name, int type, int state, int currentSteps, int totalSteps) {
        mId = id;
        mName = name;
        mType = type;
        mState = state;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
