// Stand-in for Google Play services (not to be had here): a leaderboard of the game's catalogue; score order 1 lists the smaller
// scores first.
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    private final String mId;
    private final String mName;
    private final int mScoreOrder;

    Leaderboard(String id, String name, int scoreOrder) {
        mId = id;
        mName = name;
        mScoreOrder = scoreOrder;
    }

    public String getLeaderboardId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }

    public int getScoreOrder() {
        return mScoreOrder;
    }
}
