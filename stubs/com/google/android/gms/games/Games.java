// Stand-in for Google Play services (not to be had here): the Play Games entry points.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    /**
     * A plain string here, not the Api object Play Games supplies.
     */
    public static final Object API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final Snapshots Snapshots = new Snapshots();
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static final class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * The flag is ignored here; the Play Games builder keeps it.
             */
            public Builder setShowConnectingPopup(boolean show) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.isConnected() ? client.accountName() : null;
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        GoogleApiClient.signOut(client.accountName());
        return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK, "signed out"));
    }
}
