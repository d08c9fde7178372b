package com.my.mcgc;

import org.json.JSONObject;

/** This class corresponds to player's score on the leaderboard. Instances of this
 *  class are received from leaderboard operations like {@code MCGCLeaderboard.loadScores} */

public class MCGCLeaderboardScore {

    private long mReceiveTime;
    private long mPlayerId;
    private long mValue;
    private long mRank;
    private String mLeaderboardId;

    private MCGCLeaderboardScore() {}

    public static MCGCLeaderboardScore createForLeaderboard(MCGCLeaderboard leaderboard) {
        return createForLeaderboard(leaderboard.leaderboardId());
    }

    public static MCGCLeaderboardScore createForLeaderboard(String leaderboardId) {
        final MCGCSession session = MCGCSession.currentSession();
        final MCGCLeaderboardScore score = new MCGCLeaderboardScore();
        score.mLeaderboardId = leaderboardId;
        // -1 marks a score created without a valid session.
        score.mPlayerId = session.isValid() ? session.getCurrentPlayerId() : MCGCPlayer.NO_PLAYER_ID;
        return score;
    }

    /**
     * A null object gives a score with a null leaderboard id and zero fields.
     */
    static MCGCLeaderboardScore fromJsonObject(String leaderboardId, JSONObject jsonObject) {
        final MCGCLeaderboardScore score = new MCGCLeaderboardScore();

        if (jsonObject == null) {
            return score;
        }

        score.mLeaderboardId = leaderboardId;
        score.mPlayerId = jsonObject.optLong("id");
        score.mValue = jsonObject.optLong("value");
        score.mRank = jsonObject.optLong("place");
        score.mReceiveTime = jsonObject.optLong("stime");

        return score;
    }

    /** Current leaderboard id */
    public String leaderboardId() { return mLeaderboardId; }

    /** Player's id */
    public long playerId() { return mPlayerId; }

    /** Rank value. Position in leaderboard. */
    public long rank() { return mRank; }

    /** Returns the time when this score was received */
    public long receivedTime() { return mReceiveTime; }

    /** Sets new value for current object and stores it as a reported score */
    public boolean submit(long value) {
        // Read-only mode refuses before the value is changed, so the old value stays.
        if (MCGC.isReadOnly()) {
            MCGCLog.error("Leaderboard score submitting requires write permissions");
            return false;
        }

        // The value is kept even when the session is invalid and false is returned; nothing is
        // written then.
        mValue = value;
        final MCGCSession session = MCGCSession.currentSession();
        if (session.isValid()) {
            MCGCDatabaseHelper.writeReportedScore(this);
            return true;
        }
        return false;
    }

    /** Score value. */
    public long value() { return mValue; }

}
