// Stand-in for Google Play services (not to be had here): the game's leaderboards and their scores, held in memory: each player's
// best score with its time, ranked by the leaderboard's order within the time span (0 daily,
// 1 weekly, 2 all time) and the collection (0 public, 1 the player's circles).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.GoogleServicesActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.People;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
    public static final int STATUS_LEADERBOARD_UNKNOWN = 4;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final Map<String, Leaderboard> sCatalogue = new LinkedHashMap<String, Leaderboard>();
    /** Best score and its time, by leaderboard and player id. */
    private static final Map<String, Map<String, long[]>> sScores = new HashMap<String, Map<String, long[]>>();

    static {
        sCatalogue.put("lb_high_score", new Leaderboard("lb_high_score", "High score", 0));
        sCatalogue.put("lb_fastest_win", new Leaderboard("lb_fastest_win", "Fastest win", 1));
        long now = System.currentTimeMillis();
        Map<String, long[]> high = new HashMap<String, long[]>();
        high.put("200001", new long[] {1500, now - 2 * DAY_MS});
        high.put("200002", new long[] {900, now - 3600000});
        for (int i = 1; i <= 8; i++) high.put("p" + i, new long[] {100L * i, now - 10 * DAY_MS});
        sScores.put("lb_high_score", high);
        sScores.put("lb_fastest_win", new HashMap<String, long[]>());
    }

    public static class LeaderboardMetadataResult implements Result {
        private final LeaderboardBuffer mLeaderboards;

        LeaderboardMetadataResult(LeaderboardBuffer leaderboards) {
            mLeaderboards = leaderboards;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK, "ok");
        }

        public LeaderboardBuffer getLeaderboards() {
            return mLeaderboards;
        }
    }

    public static class ScoreSubmissionData {
        private final String mLeaderboardId;

        ScoreSubmissionData(String leaderboardId) {
            mLeaderboardId = leaderboardId;
        }

        public String getLeaderboardId() {
            return mLeaderboardId;
        }
    }

    public static class SubmitScoreResult implements Result {
        private final Status mStatus;
        private final ScoreSubmissionData mData;

        SubmitScoreResult(int status, String leaderboardId) {
            mStatus = new Status(status, "submit " + leaderboardId);
            mData = new ScoreSubmissionData(leaderboardId);
        }

        public Status getStatus() {
            return mStatus;
        }

        public ScoreSubmissionData getScoreData() {
            return mData;
        }
    }

    public static class LoadPlayerScoreResult implements Result {
        private final Status mStatus;
        private final LeaderboardScore mScore;

        LoadPlayerScoreResult(int status, LeaderboardScore score) {
            mStatus = new Status(status, "player score");
            mScore = score;
        }

        public Status getStatus() {
            return mStatus;
        }

        public LeaderboardScore getScore() {
            return mScore;
        }
    }

    public static class LoadScoresResult implements Result {
        private final Status mStatus;
        private final Leaderboard mLeaderboard;
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(int status, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            mStatus = new Status(status, "scores");
            mLeaderboard = leaderboard;
            mScores = scores;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Leaderboard getLeaderboard() {
            return mLeaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }
    }

    private static String me(GoogleApiClient client) {
        return People.personOf(client.accountName()).getId();
    }

    /** The ranked scores of a leaderboard for a time span and collection. */
    private static List<LeaderboardScore> ranking(GoogleApiClient client, String id, int timeSpan, int collection) {
        final Leaderboard board = sCatalogue.get(id);
        List<Map.Entry<String, long[]>> entries = new ArrayList<Map.Entry<String, long[]>>();
        // The daily and weekly spans are rolling windows of the last 24 hours and 7 days here,
        // whereas Play Games resets them at fixed times of the day and week.
        long since = timeSpan == 0 ? System.currentTimeMillis() - DAY_MS : timeSpan == 1 ? System.currentTimeMillis() - 7 * DAY_MS : 0;
        List<String> circle = People.visibleIds(client.accountName());
        for (Map.Entry<String, long[]> e : sScores.get(id).entrySet()) {
            boolean inCollection = collection == 0 || circle.contains(e.getKey()) || e.getKey().equals(me(client));
            if (inCollection && e.getValue()[1] >= since) entries.add(e);
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                int c = Long.compare(a.getValue()[0], b.getValue()[0]);
                return board.getScoreOrder() == 1 ? c : -c;
            }
        });
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<String, long[]> e = entries.get(i);
            ranked.add(new LeaderboardScore(i + 1, e.getValue()[0], Players.find(client, e.getKey())));
        }
        return ranked;
    }

    private static PendingResult<LoadScoresResult> page(GoogleApiClient client, String id, int timeSpan, int collection, int start, int max) {
        synchronized (Leaderboards.class) {
            if (!sCatalogue.containsKey(id)) {
                return new PendingResult<LoadScoresResult>(new LoadScoresResult(STATUS_LEADERBOARD_UNKNOWN, null, null));
            }
            List<LeaderboardScore> ranked = ranking(client, id, timeSpan, collection);
            int from = Math.max(0, Math.min(start, ranked.size()));
            List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>(ranked.subList(from, Math.min(ranked.size(), from + max)));
            return new PendingResult<LoadScoresResult>(new LoadScoresResult(GamesStatusCodes.STATUS_OK, sCatalogue.get(id),
                    new LeaderboardScoreBuffer(id, timeSpan, collection, from, scores)));
        }
    }

    public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(
                new LeaderboardBuffer(new ArrayList<Leaderboard>(sCatalogue.values()))));
    }

    /** Keeps the player's best score by the leaderboard's order. */
    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
        synchronized (Leaderboards.class) {
            Leaderboard board = sCatalogue.get(id);
            if (board == null) return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(STATUS_LEADERBOARD_UNKNOWN, id));
            long[] old = sScores.get(id).get(me(client));
            // Only one best per player is kept, with the time it was set, so a lower score
            // submitted today never reaches the daily or weekly ranking while an older, better
            // score stands; Play Games keeps a separate best for each time span.
            boolean better = old == null || (board.getScoreOrder() == 1 ? score < old[0] : score > old[0]);
            if (better) sScores.get(id).put(me(client), new long[] {score, System.currentTimeMillis()});
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(GamesStatusCodes.STATUS_OK, id));
        }
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String id, int timeSpan, int collection) {
        synchronized (Leaderboards.class) {
            if (!sCatalogue.containsKey(id)) {
                return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(STATUS_LEADERBOARD_UNKNOWN, null));
            }
            LeaderboardScore mine = null;
            for (LeaderboardScore score : ranking(client, id, timeSpan, collection)) {
                if (score.getScoreHolder().getPlayerId().equals(me(client))) mine = score;
            }
            return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(GamesStatusCodes.STATUS_OK, mine));
        }
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String id, int timeSpan, int collection, int maxResults, boolean forceReload) {
        // maxResults has no range check here, where Play Games accepts only 1 to 25, and
        // forceReload is ignored in this and the other loads.
        return page(client, id, timeSpan, collection, 0, maxResults);
    }

    /** A page with the player in its middle, or the top when the player has no score. */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String id, int timeSpan, int collection, int maxResults, boolean forceReload) {
        int start = 0;
        synchronized (Leaderboards.class) {
            if (sCatalogue.containsKey(id)) {
                List<LeaderboardScore> ranked = ranking(client, id, timeSpan, collection);
                for (int i = 0; i < ranked.size(); i++) {
                    if (ranked.get(i).getScoreHolder().getPlayerId().equals(me(client))) start = Math.max(0, i - maxResults / 2);
                }
            }
        }
        return page(client, id, timeSpan, collection, start, maxResults);
    }

    /** The page after (direction 0) or before (1) the buffer's. */
    public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int start = pageDirection == 0 ? buffer.mStart + buffer.getCount() : Math.max(0, buffer.mStart - maxResults);
        return page(client, buffer.mLeaderboardId, buffer.mTimeSpan, buffer.mCollection, start, maxResults);
    }

    private static Intent show(GoogleApiClient client, String text) {
        // These intents only carry a text for the stub activity rather than opening the Play Games
        // leaderboard screens.
        return new Intent(client.getContext(), GoogleServicesActivity.class)
                .putExtra(GoogleServicesActivity.EXTRA_MODE, GoogleServicesActivity.MODE_SHOW)
                .putExtra(GoogleServicesActivity.EXTRA_TEXT, text);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        Leaderboard board = sCatalogue.get(id);
        return show(client, "leaderboard " + (board == null ? id : board.getDisplayName()));
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        StringBuilder text = new StringBuilder("leaderboards");
        for (Leaderboard board : sCatalogue.values()) text.append("; ").append(board.getDisplayName());
        return show(client, text.toString());
    }
}
