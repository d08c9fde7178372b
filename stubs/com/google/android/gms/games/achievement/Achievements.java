// Stand-in for Google Play services (not to be had here): the game's achievement catalogue and each account's progress in it, held
// in memory. Status 5 answers a change to an achievement that is already unlocked.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.GoogleServicesActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
    public static final int STATUS_ALREADY_UNLOCKED = 5;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    /** Catalogue: id, name, total steps (0 for a standard one), hidden at first. */
    private static final Object[][] CATALOGUE = {
            {"ach_first_victory", "First victory", 0, false},
            {"ach_collector", "Collector", 10, false},
            {"ach_secret_base", "Secret base", 0, true},
    };
    /** Each account's state and steps, by achievement id. */
    private static final Map<String, Map<String, int[]>> sProgress = new HashMap<String, Map<String, int[]>>();

    public static class LoadAchievementsResult implements Result {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            mAchievements = achievements;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK, "ok");
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }
    }

    public static class UpdateAchievementResult implements Result {
        private final Status mStatus;
        private final String mId;

        UpdateAchievementResult(int status, String id) {
            mStatus = new Status(status, "achievement " + id);
            mId = id;
        }

        public Status getStatus() {
            return mStatus;
        }

        public String getAchievementId() {
            return mId;
        }
    }

    private static synchronized Map<String, int[]> progress(GoogleApiClient client) {
        String account = client.accountName();
        if (!sProgress.containsKey(account)) {
            Map<String, int[]> states = new HashMap<String, int[]>();
            for (Object[] a : CATALOGUE) {
                states.put((String) a[0], new int[] {(Boolean) a[3] ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0});
            }
            sProgress.put(account, states);
        }
        return sProgress.get(account);
    }

    private static int totalSteps(String id) {
        for (Object[] a : CATALOGUE) {
            if (a[0].equals(id)) return (Integer) a[2];
        }
        return -1;
    }

    /**
     * forceReload is ignored here, and each call lists the whole fixed catalogue.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        List<Achievement> list = new ArrayList<Achievement>();
        for (Object[] a : CATALOGUE) list.add(new Achievement((String) a[0]));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
    }

    /** Sets the steps of an achievement (standard ones have one step); the total unlocks it. */
    private PendingResult<UpdateAchievementResult> update(GoogleApiClient client, String id, int steps, boolean add, boolean reveal) {
        synchronized (Achievements.class) {
            int total = totalSteps(id);
            int[] state = progress(client).get(id);
            int status;
            if (state == null) {
                status = STATUS_ACHIEVEMENT_UNKNOWN;
            } else if (state[0] == Achievement.STATE_UNLOCKED) {
                status = STATUS_ALREADY_UNLOCKED;
            } else if (reveal) {
                state[0] = Achievement.STATE_REVEALED;
                status = GamesStatusCodes.STATUS_OK;
            } else if (steps >= 0 && total == 0) {
                status = STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
            } else {
                // A negative count from incrementImmediate or setStepsImmediate also takes this
                // unlock path here and completes the achievement, while Play Games requires a
                // count above zero.
                int target = steps < 0 ? Math.max(total, 1) : add ? state[1] + steps : Math.max(state[1], steps);
                state[1] = Math.min(target, Math.max(total, 1));
                if (state[1] >= Math.max(total, 1)) state[0] = Achievement.STATE_UNLOCKED;
                else state[0] = Achievement.STATE_REVEALED;
                status = GamesStatusCodes.STATUS_OK;
            }
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(status, id));
        }
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        return update(client, id, -1, false, false);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int steps) {
        return update(client, id, steps, true, false);
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int steps) {
        return update(client, id, steps, false, false);
    }

    public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
        return update(client, id, 0, false, true);
    }

    /** The player's achievements as they stand: a hidden one shows no name, an incremental one its steps. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        // The intent only carries a text summary for the stub activity instead of opening the Play
        // Games achievements screen.
        StringBuilder text = new StringBuilder("achievements of " + client.accountName());
        synchronized (Achievements.class) {
            for (Object[] a : CATALOGUE) {
                int[] state = progress(client).get(a[0]);
                int total = (Integer) a[2];
                if (state[0] == Achievement.STATE_HIDDEN) text.append("; hidden achievement");
                else if (state[0] == Achievement.STATE_UNLOCKED) text.append("; ").append(a[1]).append(": unlocked");
                else text.append("; ").append(a[1]).append(total > 0 ? ": " + state[1] + "/" + total : ": locked");
            }
        }
        return new Intent(client.getContext(), GoogleServicesActivity.class)
                .putExtra(GoogleServicesActivity.EXTRA_MODE, GoogleServicesActivity.MODE_SHOW)
                .putExtra(GoogleServicesActivity.EXTRA_TEXT, text.toString());
    }
}
