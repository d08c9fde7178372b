// Stand-in for Google Play services (not to be had here): a Play Games player.
package com.google.android.gms.games;

public class Player {
    private final String mId;
    private final String mName;

    public Player(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getPlayerId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }
}
