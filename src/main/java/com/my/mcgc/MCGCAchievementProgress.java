/*
 * Holds one player's progress on one achievement: a value from 0 to 100, how many times it was
 * completed, and when it was first unlocked. It moves that data between the server, the local
 * database and callers. Loading goes through loadFromServer, which parses the achievement list
 * response and merges it with stored rows via mergeWith. It then writes the merged list back and
 * stamps the update time; load serves stored rows instead when not forced and rows exist.
 * Reporting updates this object with updateProgressInfo, applies the same value to the stored row
 * if there is one, and writes it with a history entry. Every LoadCallback result is delivered on
 * the main thread through LoadCallbackUiHelper.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing achievement's progress.
 * <p>
 * Note: progress reporting is possible only when
 * application is opened with write permissions.
 */
public class MCGCAchievementProgress {

    /**
     * Callback interface for {@link MCGCAchievementProgress#load(boolean, LoadCallback)} call.
     */
    public interface LoadCallback {
        /**
         * Notifies caller that progress has been loaded.
         * 
         * @param achievementProgressList list of achievement progress objects.
         *                                The value is stored in achievement's
         *                                {@link MCGCAchievementProgress#progress() progress} field.
         * @param error fail reason if loading failed.
         */
        void onLoaded(List<MCGCAchievementProgress> achievementProgressList,
                      MCGCException error);
    }

    /**
     * Achievement code; it keys the local progress row and drives the lazy lookup in info().
     */
    private String mAchievementId;
    /**
     * Kept within 0..100 by setProgress; 100 means completed.
     */
    private int mProgress;
    /**
     * Completion count; for non-repeatable achievements updateProgressInfo pins it at 1 once
     * completed.
     */
    private int mCount;
    /**
     * Cached by info() after the first successful database read; null until then.
     */
    private MCGCAchievementInfo mInfo;
    /**
     * First-unlock timestamp, 0 while never unlocked; updateProgressInfo sets it only once.
     */
    private long mUnlockTime;

    /*package*/ MCGCAchievementProgress() {}

    /**
     * Create achievement progress object for the achievement with given id.
     * Once progress is changed, {@link #report(int)} might be called.
     * 
     * @param achievementId achievement's code.
     */
    public static MCGCAchievementProgress createForAchievement(String achievementId) {
        // The new object starts with progress, count and unlock time all 0, so the first report
        // builds on an empty record.
        MCGCAchievementProgress progress = new MCGCAchievementProgress();
        progress.mAchievementId = achievementId;
        return progress;
    }

    /*package*/ static void fetchFromServer() {
        // Background refresh that skips the request when there is no valid session or when the
        // last successful load is recent. The result is only logged here, because loadFromServer
        // already persists the fetched list.
        MCGCSession session = MCGCSession.currentSession();
        if (session != null && session.isValid() && !isCachedDataValid()) {
            loadFromServer(session, new LoadCallbackUiHelper(
                    new LoadCallback() {
                        @Override
                        public void onLoaded(List<MCGCAchievementProgress> achievementProgressList,
                                             MCGCException error) {
                            if (achievementProgressList != null) {
                                MCGCLog.verbose("Achievement's progress list has been fetched successfully");
                            } else {
                                MCGCLog.verbose("Fail to fetch achievement's progress list: %s", error);
                            }
                        }
                    }));
        }
    }

    /**
     * Reads one element of the achievement list response: the code comes from "code", and the
     * per-player figures sit under "user_data", keyed by the player id as a string. For example,
     * player 42 reads user_data["42"] for progress, cnt and stime. When that key is absent the
     * numbers stay 0. Progress is taken as-is here, without the clamp that setProgress applies.
     */
    private static MCGCAchievementProgress fromJsonObject(JSONObject json, long playerId) {
        MCGCAchievementProgress progress = new MCGCAchievementProgress();
        if (json != null) {
            progress.mAchievementId = json.optString("code");
            JSONObject userDataObject = json.optJSONObject("user_data");
            String userIdStr = String.valueOf(playerId);
            if (userDataObject != null && userDataObject.has(userIdStr)) {
                JSONObject userDataJson = userDataObject.optJSONObject(userIdStr);
                progress.mProgress = userDataJson.optInt("progress");
                progress.mCount = userDataJson.optInt("cnt");
                progress.mUnlockTime = userDataJson.optLong("stime");
            }
        }
        return progress;
    }

    /**
     * Cached data counts as fresh while the stored update time is less than 1800 units of
     * MCGCUtils.unixTimestamp() old.
     */
    private static boolean isCachedDataValid() {
        long updateTime = MCGCPreferences.instance().getAchievementProgressListUpdateTime();
        return (MCGCUtils.unixTimestamp() - updateTime) < 1800;
    }

    /**
     * Loads list of achievement progress.
     * 
     * @param forceReload true to ask server for the actual records;
     *                    false to return cached data and ask server
     *                    only when cached data is unavailable.
     */
    public static void load(boolean forceReload, LoadCallback callback) {
        // A null session is passed through unchanged; loadFromServer turns it into an
        // ERROR_NOT_VALID_SESSION result. Stored rows are returned without any age check, so
        // isCachedDataValid only governs fetchFromServer.
        MCGCSession session = MCGCSession.currentSession();
        LoadCallbackUiHelper callbackHelper = new LoadCallbackUiHelper(callback);
        if (forceReload) {
            loadFromServer(session, callbackHelper);
        } else {
            List<MCGCAchievementProgress> list = MCGCDatabaseHelper.readAchievementProgressList();
            if (list.isEmpty()) {
                loadFromServer(session, callbackHelper);
            } else {
                callbackHelper.onLoaded(list, null);
            }
        }
    }

    /**
     * Requests the achievement list for the session's current player. Error responses and
     * transport failures reach the callback with a null list; success yields one object per
     * response element, in response order.
     */
    private static void loadFromServer(final MCGCSession session,
                                       final LoadCallbackUiHelper callback) {
        if (session == null) {
            callback.onLoaded(null, new MCGCException(MCGCException.ERROR_NOT_VALID_SESSION));
            return;
        }
        session.performRequest(new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_LIST)
                .setCallback(new MCGCRequest.ResponseCallback() {
                    @Override
                    public void onResponse(MCGCResponse response, MCGCException error) {
                        if (response != null) {
                            if (response.isError()) {
                                callback.onLoaded(null, response.getError());
                            } else {
                                JSONArray processData = response.dataAsArray();
                                List<MCGCAchievementProgress> list =
                                        new ArrayList<MCGCAchievementProgress>(processData.length());
                                for (int i = 0; i < processData.length(); ++i) {
                                    list.add(fromJsonObject(processData.optJSONObject(i),
                                            session.getCurrentPlayerId()));
                                }
                                // Stored rows are merged in before the write, so a stored record
                                // with more completions or more progress survives instead of being
                                // overwritten by the server's values.
                                List<MCGCAchievementProgress> savedValues =
                                        MCGCDatabaseHelper.readAchievementProgressList();
                                if (!savedValues.isEmpty()) {
                                    mergeProgress(list, savedValues);
                                }
                                MCGCDatabaseHelper.writeAchievementProgressList(list);
                                // Stamping the time here is what lets isCachedDataValid skip the
                                // next fetchFromServer.
                                MCGCPreferences.instance().setAchievementProgressListUpdateTime(MCGCUtils.unixTimestamp());
                                callback.onLoaded(list, null);
                            }
                        } else {
                            callback.onLoaded(null, error);
                        }
                    }
                }));
    }

    /**
     * Pairs each fetched item with stored items that have the same code and lets mergeWith keep
     * the stronger record. Stored codes that are absent from target are not added to it, although
     * their rows remain in the table because the list write only updates or inserts.
     */
    private static void mergeProgress(List<MCGCAchievementProgress> target,
                                      List<MCGCAchievementProgress> savedList) {
        for (MCGCAchievementProgress progress : target) {
            for (MCGCAchievementProgress savedProgress : savedList) {
                if (progress.achievementId().equals(savedProgress.achievementId())) {
                    progress.mergeWith(savedProgress);
                }
            }
        }
    }

    /**
     * A repeatable achievement already at 100 starts a new run at any value; otherwise progress
     * only moves up, so reporting 30 after 50 leaves 50. Every call that ends at 100 adds a
     * completion for repeatable achievements. For example, repeatable, progress 100, count 1,
     * reporting 100 gives count 2. info() must find the achievement's info, since isRepeatable is
     * called on it.
     */
    private void updateProgressInfo(int newProgress) {
        if (info().isRepeatable() && mProgress == 100) {
            setProgress(newProgress);
        } else {
            if (newProgress > mProgress) {
                setProgress(newProgress);
            }
        }
        if (mProgress == 100) {
            if (info().isRepeatable()) {
                ++mCount;
            } else {
                mCount = 1;
            }
            if (mCount == 1 && mUnlockTime == 0) {
                // Unlock time is set only on first completion
                mUnlockTime = MCGCUtils.unixTimestamp();
            }
        }
    }

    public String achievementId() {
        return mAchievementId;
    }

    /*package*/ int comparableProgress() {
        // A completed repeatable achievement compares as 0, because its next run starts from
        // scratch; completion itself is weighed by count in mergeWith.
        return (info().isRepeatable() && mProgress == 100) ? 0 : mProgress;
    }

    /**
     * Number of times player got this achievement after
     * achievement's {@link MCGCAchievementInfo#isRepeatable() isRepeatable} returned true,
     * otherwise 1 or 0 depending on achievement's completion status.
     */
    public int count() {
        return mCount;
    }

    /**
     * Achievement's information.
     */
    public MCGCAchievementInfo info() {
        // Loaded lazily from the info table and cached. A null or empty code skips the read and
        // returns null, and a null read result is not cached, so the next call retries.
        if (mInfo == null && mAchievementId != null && mAchievementId.length() > 0) {
            mInfo = MCGCDatabaseHelper.readAchievementInfo(mAchievementId);
        }
        return mInfo;
    }

    public boolean isCompleted() {
        return mProgress == 100;
    }

    /*package*/ void mergeWith(MCGCAchievementProgress savedProgress) {
        boolean updateData = false;
        // The saved record wins when it has more completions, or, on equal counts, more progress
        // in the current run, and its unlock time comes with it.
        if (savedProgress.count() > count()) {
            updateData = true;
        } else if (savedProgress.count() == count()) {
            // Example: both counts are 1, with saved progress 70 against 40 here, so the saved
            // record wins. A repeatable record here at 100 compares as 0, so a saved run at 40
            // replaces it.
            if (savedProgress.comparableProgress() > comparableProgress()) {
                updateData = true;
            }
        }
        if (updateData) {
            // Count, progress and unlock time are copied together so the record stays consistent;
            // setProgress also clamps the copied progress.
            setCount(savedProgress.count());
            setProgress(savedProgress.progress());
            setUnlockTime(savedProgress.unlockTime());
        }
    }

    /**
     * Progress's value (from 0 to 100).
     */
    public int progress() {
        return mProgress;
    }

    /**
     * Reports new progress value.
     * 
     * @param progressValue new progress value from 0 to 100.
     */
    public void report(int progressValue) {
        // In read-only mode this only logs an error, and nothing changes in memory or storage.
        if (MCGC.isReadOnly()) {
            MCGCLog.error("Achievement progress reporting requires write permissions");
        } else {
            updateProgressInfo(progressValue);
            final MCGCSession session = MCGCSession.currentSession();
            // Without a valid session the change is recorded under MCGCPlayer.NO_PLAYER_ID.
            long playerId = MCGCPlayer.NO_PLAYER_ID;
            if (session != null && session.isValid()) {
                playerId = session.getCurrentPlayerId();
            }
            // When a stored row exists, the new value is applied to it rather than writing this
            // object, so the stored count and unlock time carry forward. The value passed is this
            // object's progress, already updated by updateProgressInfo above.
            MCGCAchievementProgress saved = MCGCDatabaseHelper.readAchievementProgress(this.mAchievementId);
            if (saved != null) {
                saved.updateProgressInfo(this.mProgress);
                MCGCDatabaseHelper.changeAchievement(saved, playerId);
            } else {
                MCGCDatabaseHelper.changeAchievement(this, playerId);
            }
        }
    }

    /*package*/ void setAchievementId(String achievementId) {
        this.mAchievementId = achievementId;
    }

    /*package*/ void setCount(int count) {
        this.mCount = count;
    }

    /*package*/ void setInfo(MCGCAchievementInfo info) {
        this.mInfo = info;
    }

    /*package*/ void setProgress(int progress) {
        // Clamps into 0..100; for example, 130 stores 100 and -5 stores 0.
        this.mProgress = progress;
        if (this.mProgress > 100) {
            this.mProgress = 100;
        } else if (this.mProgress < 0) {
            this.mProgress = 0;
        }
    }

    /*package*/ void setUnlockTime(long unlockTime) {
        this.mUnlockTime = unlockTime;
    }

    /**
     * Time when achievement has been unlocked.
     */
    public long unlockTime() {
        return mUnlockTime;
    }

    /**
     * Reposts each result to the main looper, so the caller's callback runs on the UI thread
     * whichever thread produced the result. A null wrapped callback turns delivery into a no-op.
     * Construction needs MCGC.appContext() to be available.
     */
    private static class LoadCallbackUiHelper implements LoadCallback {

        private final LoadCallback mCallback;
        private final Handler mMainHandler;

        /*package*/ LoadCallbackUiHelper(LoadCallback achievementLoadCallback) {
            super();
            this.mCallback = achievementLoadCallback;
            this.mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final List<MCGCAchievementProgress> achievementProgressList,
                             final MCGCException error) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoaded(achievementProgressList, error);
                    }
                }
            });
        }
    }
}
