package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * Результат игрока в таблице рекордов Google Play Games; пустой, если у игрока нет результата.
 */
public class MCSLeaderboardScore {
    private final String mLeaderboardId;
    private final LeaderboardScore mScore;

    MCSLeaderboardScore(LeaderboardScore score, String leaderboardId) {
        mScore = score;
        mLeaderboardId = leaderboardId;
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    /** False when the player has no score on the leaderboard. */
    public boolean hasScore() {
        return mScore != null;
    }

    /**
     * Check hasScore first: without a score, playerId is null and rank and value are -1.
     */
    public String playerId() {
        return mScore != null ? mScore.getScoreHolder().getPlayerId() : null;
    }

    public long rank() {
        return mScore != null ? mScore.getRank() : -1;
    }

    public long value() {
        return mScore != null ? mScore.getRawScore() : -1;
    }
}
