// Stand-in for Google Play services (not to be had here): Play Games players: each account's own player (the same id as its Google+
// person), the Google+ people, and other players of the leaderboards.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Players {
    /** The other players of the leaderboards, who have no Google+ person here. */
    private static final Map<String, Player> sOthers = new HashMap<String, Player>();

    static {
        for (int i = 1; i <= 8; i++) sOthers.put("p" + i, new Player("p" + i, "Player " + i));
    }

    public static class LoadPlayersResult implements Result {
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(PlayerBuffer players) {
            mPlayers = players;
        }

        /**
         * Always OK here; in Play services a failed load carries its error status.
         */
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK, "ok");
        }

        public PlayerBuffer getPlayers() {
            return mPlayers;
        }
    }

    /** The stand-in's own call: a player by id, or null: the account's own, a Google+ person, or another player held here. */
    public static Player find(GoogleApiClient client, String id) {
        Person me = People.personOf(client.accountName());
        if (id.equals(me.getId())) return new Player(id, me.getDisplayName());
        Person person = People.find(id);
        return person != null ? new Player(id, person.getDisplayName()) : sOthers.get(id);
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.isConnected()) return null;
        return find(client, People.personOf(client.accountName()).getId());
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        List<Player> found = new ArrayList<Player>();
        Player player = find(client, playerId);
        if (player != null) found.add(player);
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new PlayerBuffer(found)));
    }
}
