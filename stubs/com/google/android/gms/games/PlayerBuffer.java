// Stand-in for Google Play services (not to be had here): the players a load found.
package com.google.android.gms.games;

import java.util.List;

public class PlayerBuffer {
    private final List<Player> mPlayers;

    PlayerBuffer(List<Player> players) {
        mPlayers = players;
    }

    public int getCount() {
        return mPlayers.size();
    }

    public Player get(int i) {
        return mPlayers.get(i);
    }

    public void close() {
    }
}
