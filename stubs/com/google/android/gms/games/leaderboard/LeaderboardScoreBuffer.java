// Stand-in for Google Play services (not to be had here): one page of a leaderboard's scores; it knows where it stands, so the
// next or previous page can be loaded.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
    final String mLeaderboardId;
    final int mTimeSpan;
    final int mCollection;
    final int mStart;
    private final List<LeaderboardScore> mScores;

    LeaderboardScoreBuffer(String leaderboardId, int timeSpan, int collection, int start, List<LeaderboardScore> scores) {
        mLeaderboardId = leaderboardId;
        mTimeSpan = timeSpan;
        mCollection = collection;
        mStart = start;
        mScores = scores;
    }

    public int getCount() {
        return mScores.size();
    }

    public LeaderboardScore get(int i) {
        return mScores.get(i);
    }
}
