/*
 * Wraps each entry of a score buffer in a score object, in buffer order, and keeps the buffer
 * itself. Code in this package can reach the buffer through buffer(), so it stays available for
 * loading the next page.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;

/**
 * Страница результатов таблицы рекордов; буфер остаётся открытым для getMoreScores.
 */
public class MCSLeaderboardScoreList extends ArrayList<MCSLeaderboardScore> {
    private final String mLeaderboardId;
    private final LeaderboardScoreBuffer mBuffer;

    MCSLeaderboardScoreList(String leaderboardId, LeaderboardScoreBuffer buffer) {
        mLeaderboardId = leaderboardId;
        mBuffer = buffer;
        for (int i = 0; i < buffer.getCount(); i++) {
            add(new MCSLeaderboardScore(buffer.get(i), leaderboardId));
        }
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    LeaderboardScoreBuffer buffer() {
        return mBuffer;
    }
}
