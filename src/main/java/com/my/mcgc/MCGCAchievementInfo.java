/*
 * Holds one catalogue entry (an id and a repeatable flag) and refreshes the whole catalogue from
 * the server into the local database. fetchFromServer queues a list request on the current
 * session. Its callback turns each JSON item into an entry, writes the list, and then stamps the
 * update time in preferences; isCachedDataValid reads that stamp on the next call to decide
 * whether to fetch again.
 */
package com.my.mcgc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class describing an achievement of the game's catalogue.
 */
public class MCGCAchievementInfo {

    private String mAchievementId;
    private boolean mRepeatable;

    /*package*/ MCGCAchievementInfo(String achievementId, boolean repeatable) {
        mAchievementId = achievementId;
        mRepeatable = repeatable;
    }

    /*package*/ static void fetchFromServer() {
        MCGCSession session = MCGCSession.currentSession();
        // Skipped when there is no valid session or the cached catalogue is under 30 minutes old.
        if (session != null && session.isValid() && !isCachedDataValid()) {
            session.performRequest(new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_DESCRIPTION_LIST)
                    .setCallback(new MCGCRequest.ResponseCallback() {
                        @Override
                        public void onResponse(MCGCResponse response, MCGCException error) {
                            if (response != null && !response.isError()) {
                                JSONArray data = response.dataAsArray();
                                List<MCGCAchievementInfo> list = new ArrayList<MCGCAchievementInfo>(data.length());
                                for (int i = 0; i < data.length(); ++i) {
                                    JSONObject json = data.optJSONObject(i);
                                    // A missing "repeatable" counts as 0, so only the value 1
                                    // makes the entry repeatable; a missing "code" gives an empty
                                    // id.
                                    list.add(new MCGCAchievementInfo(json.optString("code"),
                                            json.optInt("repeatable", 0) == 1));
                                }
                                MCGCDatabaseHelper.writeAchievementInfoList(list);
                                // The stamp is set only after a successful write, so a failed
                                // response keeps the old stamp and the next call tries again.
                                MCGCPreferences.instance().setAchievementInfoListUpdateTime(MCGCUtils.unixTimestamp());
                                MCGCLog.verbose("Achievement list has been fetched successfully");
                            } else {
                                MCGCLog.verbose("Fail to fetch achievement list: %s",
                                        response != null ? response.getError() : error);
                            }
                        }
                    }));
        }
    }

    private static boolean isCachedDataValid() {
        long updateTime = MCGCPreferences.instance().getAchievementInfoListUpdateTime();
        // Both age and presence must hold. For example, stamped at 1000 s and checked at 2500 s
        // gives 1500 < 1800, so the cache is used; checked at 2900 s gives 1900, so it is fetched
        // again. An empty stored catalogue counts as absent, so it is fetched on every call.
        return (MCGCUtils.unixTimestamp() - updateTime) < 1800 && MCGCDatabaseHelper.hasAchievementInfoList();
    }

    public String achievementId() {
        return mAchievementId;
    }

    /**
     * True when the achievement can be unlocked again after it is completed.
     */
    public boolean isRepeatable() {
        return mRepeatable;
    }
}
