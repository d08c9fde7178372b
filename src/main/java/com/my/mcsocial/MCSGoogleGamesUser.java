/*
 * Builds a social user from a Play Games player, keeping only its id and display name; the other
 * name parts are empty.
 */
package com.my.mcsocial;

import com.google.android.gms.games.Player;

/**
 * Игрок Google Play Games.
 */
class MCSGoogleGamesUser extends MCSUser {

    MCSGoogleGamesUser() {
        super(7);
    }

    static MCSGoogleGamesUser fromPlayer(Player player) {
        MCSGoogleGamesUser user = new MCSGoogleGamesUser();
        user.setId(player.getPlayerId());
        user.setName("", player.getDisplayName(), "", "", "");
        return user;
    }
}
