// Stand-in for Google Play services (not to be had here): a player's score and rank on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final long mRank;
    private final long mRawScore;
    private final Player mHolder;

    LeaderboardScore(long rank, long rawScore, Player holder) {
        mRank = rank;
        mRawScore = rawScore;
        mHolder = holder;
    }

    public long getRank() {
        return mRank;
    }

    public long getRawScore() {
        return mRawScore;
    }

    public Player getScoreHolder() {
        return mHolder;
    }
}
