package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.Leaderboard;

/**
 * Структура, описывающая таблицу рекордов в приложении в социальной сети.
 * Только для Google+.
 */
public class MCSLeaderboard {
  private final Leaderboard mLeaderboard;

  public MCSLeaderboard(Leaderboard leaderboard) {
    mLeaderboard = leaderboard;
  }

  public boolean isAscending() {
    // A score order of 1 is taken to mean ascending; any other value reads as descending.
    return mLeaderboard.getScoreOrder() == 1;
  }

  public String leaderboardId() {
    return mLeaderboard.getLeaderboardId();
  }

  public String name() {
    return mLeaderboard.getDisplayName();
  }
}
