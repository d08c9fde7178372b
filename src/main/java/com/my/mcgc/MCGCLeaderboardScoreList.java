package com.my.mcgc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** This class contains a subset of player's scores. It is single instance
 *  of returned array for selected leaderboard type. */
public class MCGCLeaderboardScoreList extends ArrayList<MCGCLeaderboardScore> {
    private long mTotalCount;
    private String mLeaderboardId;
    private MCGCLeaderboardType mType;

    private MCGCLeaderboardScoreList() {}

    /**
     * A null or error response gives an empty list with null id and type and a zero count.
     */
    static MCGCLeaderboardScoreList fromResponse(MCGCResponse response) {
        MCGCLeaderboardScoreList list = new MCGCLeaderboardScoreList();
        if (response == null || response.isError()) {
            return list;
        }
        list.mLeaderboardId = response.dataAsObject().optString("code");
        list.mType = MCGCLeaderboardType.fromServerType(response.dataAsObject().optString("type"));
        // optInt caps the total to int range although the field is a long.
        list.mTotalCount = response.dataAsObject().optInt("count");

        JSONArray ratingArray = response.dataAsObject().optJSONArray("rating");
        if (ratingArray == null) {
            // No scores
            return list;
        }

        for (int i = 0; i < ratingArray.length(); i++) {
            JSONObject scoreObject = ratingArray.optJSONObject(i);
            // Null array entries still add a score object with zero fields.
            list.add(MCGCLeaderboardScore.fromJsonObject(list.mLeaderboardId, scoreObject));
        }
        return list;
    }

    /** Leaderboard id for this score list */
    public String leaderboardId() { return mLeaderboardId; }

    /** Total leaderboard count */
    public long totalCount() { return mTotalCount; }

    /** Current leaderboard type */
    public MCGCLeaderboardType type() { return mType; }
}
