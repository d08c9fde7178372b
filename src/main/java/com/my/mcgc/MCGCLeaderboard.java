/*
 * Models a server-defined leaderboard and loads leaderboards and their scores asynchronously. load
 * runs MCGCRequest.execute inside a Runnable given to MCGCThreadUtil.invokeInBackground and turns
 * each element of the returned JSON array into an instance with fromJsonObject. The instance
 * loadScores methods build a request carrying the leaderboard id and type and hand it to the
 * current MCGCSession, whose response callback parses the scores and sorts them by rank. Both
 * paths report through small helper callbacks that repost the result to the main looper.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** This class is used for performing actions with leaderboards. */

public class MCGCLeaderboard {

    private boolean mAscending;
    private boolean mChangeable;
    private boolean mDaily;
    private boolean mWeekly;
    private boolean mMonthly;
    private String mLeaderboardId;
    /**
     * Descriptions keyed by the names found in the server's "description" object; only
     * fromJsonObject fills this map.
     */
    private final Map<String, Description> mDescription;

    private MCGCLeaderboard() {
        mDescription = new Hashtable<>();
    }

    /**
     * Builds a leaderboard knowing only its id, for example to load its scores; all flags stay
     * false and the description map stays empty.
     */
    public static MCGCLeaderboard createWithId(String leaderboardId) {
        final MCGCLeaderboard leaderboard = new MCGCLeaderboard();
        leaderboard.mLeaderboardId = leaderboardId;
        return leaderboard;
    }

    /**
     * A null object gives an instance with a null id and all flags false. Otherwise, missing
     * fields take defaults. "asc" defaults to 1, so ascending is true unless the server sends
     * another value. The other flags need an explicit 1; a value of 2 counts as false.
     */
    private static MCGCLeaderboard fromJsonObject(JSONObject jsonObject) {
        final MCGCLeaderboard leaderboard = new MCGCLeaderboard();

        if (jsonObject == null) {
            return leaderboard;
        }

        leaderboard.mLeaderboardId = jsonObject.optString("code", "");
        leaderboard.mAscending = jsonObject.optInt("asc", 1) == 1;
        leaderboard.mChangeable = jsonObject.optInt("change", 0) == 1;
        leaderboard.mDaily = jsonObject.optInt("day", 0) == 1;
        leaderboard.mWeekly = jsonObject.optInt("week", 0) == 1;
        leaderboard.mMonthly = jsonObject.optInt("month", 0) == 1;

        JSONObject description = jsonObject.optJSONObject("description");
        if (description != null) {
            for (Iterator<String> iter = description.keys(); iter.hasNext(); ) {
                final String key = iter.next();
                // A key whose value is not an object still gets an entry, holding an empty
                // Description with null fields.
                leaderboard.mDescription.put(key, Description.fromJsonObject(description.optJSONObject(key)));
            }
        }

        return leaderboard;
    }

    /** Starts loading MCGC leaderboards.
     *  <p>Result will be delivered via UI-thread. */
    public static void load(final LoadCallback callback) {
        final LoadCallbackUiHelper uiCallback = new LoadCallbackUiHelper(callback);
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARD_DESCRIPTION_LIST);
        // execute returns the response directly, so the request runs synchronously inside this
        // Runnable and not on the caller's thread.
        MCGCThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    MCGCResponse response = request.execute();
                    JSONArray leaderboards = response.dataAsArray();
                    List<MCGCLeaderboard> leaderboardList = new ArrayList<>(leaderboards.length());
                    // Non-object elements still add a default leaderboard, so the list has one
                    // entry per array element.
                    for (int i = 0; i < leaderboards.length(); i++) {
                        leaderboardList.add(fromJsonObject(leaderboards.optJSONObject(i)));
                    }
                    uiCallback.onLoaded(leaderboardList, null);
                } catch (MCGCException e) {
                    uiCallback.onLoaded(null, e);
                }
            }
        });
    }

    /**
     * Shared by both public loadScores overloads. A non-null response that reports an error
     * delivers response.getError(), and a null response delivers the exception passed to the
     * callback.
     */
    private static void loadScores(MCGCRequest request, final ScoreListCallback callback) {
        final ScoreListCallbackUiHelper uiCallback = new ScoreListCallbackUiHelper(callback);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException exception) {
                if (response != null) {
                    if (response.isError()) {
                        uiCallback.onLoaded(null, response.getError());
                        return;
                    }
                    MCGCLeaderboardScoreList scores = MCGCLeaderboardScoreList.fromResponse(response);
                    // Scores are put in rank order whatever order the server sent.
                    // Collections.sort is stable, so equal ranks keep their server order.
                    Collections.sort(scores, new RankComparator());
                    uiCallback.onLoaded(scores, null);
                } else {
                    uiCallback.onLoaded(null, exception);
                }
            }
        });
        // The request is not executed here; the session performs it and then calls the callback
        // set above.
        MCGCSession.currentSession().performRequest(request);
    }

    /** List of leaderboard text descriptions. */
    public Map<String, Description> description() {
        // Returns the live internal map, so changes made by a caller show up in this leaderboard.
        return mDescription;
    }

    /** Description stored under the given key, or an empty one if there is none. */
    public Description getDescription(String code) {
        if (mDescription.containsKey(code)) {
            return mDescription.get(code);
        }
        // Returns a fresh Description each time, with title, description and icon all null, so
        // callers never get a null result for an unknown key.
        return new Description();
    }

    /** Returns true if ratings are listed in ascending order(score-100, score-500, score-1000 etc.)*/
    public boolean isAscending() { return mAscending; }

    /** Returns true if score can be changed now. */
    public boolean isChangeable() { return mChangeable; }

    /** Returns true if leaderobard has daily records. */
    public boolean isDaily() { return mDaily; }

    /** Returns true if rating has monthly records. */
    public boolean isMonthly() { return mMonthly; }

    /** Returns true if rating has weekly records. */
    public boolean isWeekly() { return mWeekly; }

    /** Returns current leaderboard ID.*/
    public String leaderboardId() { return mLeaderboardId; }

    /** Starts loading offered list of scores with range <code>{place, limit}</code> for specified <code>type</code>.
     *  Pass constant defined in {@link com.my.mcgc.MCGCLeaderboardType} as type.
     *  <p>Result will be delivered via UI-thread. */
    public void loadScores(long place, int limit, MCGCLeaderboardType type, final ScoreListCallback callback) {
        // place and limit are sent as decimal strings, and type is translated by toServerType.
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARDS_TOP_SCORE_LIST);
        request.putParam("rating", mLeaderboardId)
                .putParam("type", type.toServerType())
                .putParam("place", String.valueOf(place))
                .putParam("limit", String.valueOf(limit));

        loadScores(request, callback);
    }

    /** Starts loading scores for specified players offered using <code>players</code> list. <br/>
     *  Pass constant defined in {@link com.my.mcgc.MCGCLeaderboardType} as type.
     *  <p>Result will be delivered via UI-thread. */
    public void loadScores(List<Long> players, MCGCLeaderboardType type, final ScoreListCallback callback) {
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARDS_SCORE_LIST);
        // Player ids are sent as one user_ids parameter, built by MCGCUtils.listToString with a
        // comma separator.
        String ids = MCGCUtils.listToString(players, ",");

        request.putParam("rating", mLeaderboardId)
                .putParam("type", type.toServerType())
                .putParam("user_ids", ids);

        loadScores(request, callback);
    }

    public interface ScoreListCallback {
        void onLoaded(MCGCLeaderboardScoreList scores, MCGCException exception);
    }

    public interface LoadCallback {
        void onLoaded(List<MCGCLeaderboard> leaderboards, MCGCException exception);
    }

    private static class LoadCallbackUiHelper implements LoadCallback {
        private final Handler mMainHandler;
        private final LoadCallback mCallback;

        /**
         * The Handler is created when the helper is built, on the caller's thread, from the
         * application's main looper. MCGC.appContext() must return a context by then.
         */
        LoadCallbackUiHelper(LoadCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        public void onLoaded(final List<MCGCLeaderboard> leaderboards, final MCGCException exception) {
            // With no callback, the result is dropped and nothing is posted.
            if (mCallback == null) { return; }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(leaderboards, exception);
                }
            });
        }
    }

    /**
     * Works the same way as LoadCallbackUiHelper, but for score lists.
     */
    private static class ScoreListCallbackUiHelper implements ScoreListCallback {
        private final Handler mMainHandler;
        private final ScoreListCallback mCallback;

        ScoreListCallbackUiHelper(ScoreListCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        public void onLoaded(final MCGCLeaderboardScoreList scores, final MCGCException exception) {
            if (mCallback == null) { return; }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(scores, exception);
                }
            });
        }
    }

    private static class RankComparator implements Comparator<MCGCLeaderboardScore> {
        @Override
        public int compare(MCGCLeaderboardScore lhs, MCGCLeaderboardScore rhs) {
            // The sign of the long difference is returned instead of casting it to int, which
            // would drop high bits; a difference of 4294967296 would become 0.
            long diff = lhs.rank() - rhs.rank();
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }
    }

    /** Describes a leaderboard */
    public static final class Description {
        private String mTitle;
        private String mDescription;
        private String mIconUrl;

        private Description() {}

        /**
         * A null object leaves all three fields null. A present object with a missing key gives
         * "", because optString without a fallback returns an empty string.
         */
        static Description fromJsonObject(JSONObject jsonObject) {
            Description description = new Description();
            if (jsonObject != null) {
                description.mTitle = jsonObject.optString("title");
                description.mDescription = jsonObject.optString("description");
                description.mIconUrl = jsonObject.optString("icon");
            }
            return description;
        }

        public String description() { return mDescription; }
        public String iconUrl() { return mIconUrl; }
        public String title() { return mTitle; }
    }
}
