// Stand-in for Google Play services (not to be had here): the leaderboards a load found.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardBuffer {
    private final List<Leaderboard> mItems;

    LeaderboardBuffer(List<Leaderboard> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Leaderboard get(int i) {
        return mItems.get(i);
    }
}
