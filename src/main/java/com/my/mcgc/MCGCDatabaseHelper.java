/*
 * Opens the local SQLite database and offers one-shot static operations over it. Each operation
 * builds a new helper, opens the database, delegates to a per-table helper class and closes the
 * helper before returning. onCreate runs four table helpers' onCreate calls inside one
 * transaction. changeAchievement is the combined write: it stores the progress row and a history
 * entry for the player together, so neither is kept without the other. Nothing stays open between
 * calls, so callers share no connection state and each call pays the cost of opening.
 */
package com.my.mcgc;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Helper for database {@code mcgc.db}.
 * <p>Database scheme:
 * <table border="1" style="border-collapse: collapse;">
 *  <tr>
 *      <td colspan="3" align="center"><b>entity's history</b></td>
 *  </tr><tr>
 *      <td>_id</td>
 *      <td>INTEGER PRIMARY KEY AUTOINCREMENT</td>
 *      <td>database row id</td>
 *  </tr><tr>
 *      <td>player_id</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>for which player is that change</td>
 *  </tr><tr>
 *      <td>entity_type</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>type of things that has been changed: achievement/leaderboard</td>
 *  </tr><tr>
 *      <td>entity_id</td>
 *      <td>TEXT NOT NULL</td>
 *      <td>achievement's code or leaderboard's id</td>
 *  </tr><tr>
 *      <td>entity_value</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>achievement's progress or leaderboard's score</td>
 *  </tr>
 *  <tr>
 *      <td colspan="3" align="center"><b>achievement progress</b></td>
 *      </tr><tr>
 *      <td>_id</td>
 *      <td>TEXT PRIMARY KEY</td>
 *      <td>achievement's code</td>
 *  </tr><tr>
 *      <td>progress</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>progress value</td>
 *  </tr><tr>
 *      <td>count</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>how many times achievement was unlocked</td>
 *  </tr><tr>
 *      <td>unlock_time</td>
 *      <td>INTEGER NOT NULL</td>
 *      <td>achievement's unlock time</td>
 *  </tr>
 * </table>
 */
/*package*/ class MCGCDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older database file is
     * opened.
     */
    static final int DB_VERSION = 2;
    static final String DB_NAME = "mcgc.db";

    private MCGCDatabaseHelper() {
        // The null factory selects the default cursor factory.
        super(MCGC.appContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure in any table helper is logged rather than thrown; without
        // setTransactionSuccessful, all tables created so far in this transaction are rolled back.
        db.beginTransaction();
        try {
            MCGCDbPlayerTableHelper.onCreate(db);
            MCGCAchievementInfoDbHelper.onCreate(db);
            MCGCAchievementProgressDbHelper.onCreate(db);
            MCGCDbHistoryTableHelper.onCreate(db);

            db.setTransactionSuccessful();
        } catch (Exception error) {
            MCGCLog.error("Fail to create database scheme", error);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the player table helper receives the version change here.
        MCGCDbPlayerTableHelper.onUpgrade(db, oldVersion, newVersion);
    }

    // Common:

    static void changeAchievement(MCGCAchievementProgress progress, long playerId) {
        // Writes the progress row and appends one history entry holding the progress value for
        // playerId, both in one transaction. A failure in either write is logged, both are rolled
        // back, and the caller is not told.
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            MCGCAchievementProgressDbHelper.writeAchievementProgress(progress, db);
            MCGCDbHistoryTableHelper.writeChange(
                    MCGCDbHistoryTableHelper.Change.fromProgress(progress, playerId),
                    db);
            db.setTransactionSuccessful();
        } catch (Exception error) {
            MCGCLog.error("Fail to write change to database", error);
        } finally {
            db.endTransaction();
        }
        helper.close();
    }

    /**
     * Removes one history entry by the row id that getChanges or writeChange stored in it.
     */
    static void deleteChange(MCGCDbHistoryTableHelper.Change change) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        MCGCDbHistoryTableHelper.deleteChange(change, db);
        helper.close();
    }

    // entity history:

    static List<MCGCDbHistoryTableHelper.Change> getAchievementChanges(long playerId) {
        return getChanges(MCGCDbHistoryTableHelper.ENTITY_TYPE_ACHIEVEMENT, playerId);
    }

    /**
     * Reads the history entries of one entity type for one player.
     */
    private static List<MCGCDbHistoryTableHelper.Change>
            getChanges(int entityType, long playerId) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        List<MCGCDbHistoryTableHelper.Change> result =
                MCGCDbHistoryTableHelper.getChanges(playerId, entityType, db);
        helper.close();
        return result;
    }

    static List<MCGCDbHistoryTableHelper.Change> getLeaderboardChanges(long playerId) {
        return getChanges(MCGCDbHistoryTableHelper.ENTITY_TYPE_LEADERBOARD, playerId);
    }

    // Achievement info:

    static boolean hasAchievementInfoList() {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean hasAchievements = MCGCAchievementInfoDbHelper.hasInfo(db);
        helper.close();
        return hasAchievements;
    }

    /**
     * Backs the lazy info() lookup in MCGCAchievementProgress; each call opens and closes the
     * database.
     */
    static MCGCAchievementInfo readAchievementInfo(String achievementId) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        MCGCAchievementInfo info = MCGCAchievementInfoDbHelper.readAchievementInfo(achievementId, db);
        helper.close();
        return info;
    }

    static List<MCGCAchievementInfo> readAchievementInfoList() {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        List<MCGCAchievementInfo> list = MCGCAchievementInfoDbHelper.readAchievementList(db);
        helper.close();
        return list;
    }

    // Achievement progress:

    static MCGCAchievementProgress readAchievementProgress(String achievementId) {
        // Returns the stored row for one code, or null when there is none; report uses this to
        // choose between updating the stored record and writing its own.
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        MCGCAchievementProgress progress = MCGCAchievementProgressDbHelper.readAchievementProgress(achievementId, db);
        helper.close();
        return progress;
    }

    /**
     * Serves cached progress in load and provides the stored values that loadFromServer merges
     * after a fetch.
     */
    static List<MCGCAchievementProgress> readAchievementProgressList() {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        List<MCGCAchievementProgress> progressList = MCGCAchievementProgressDbHelper.readAchievementProgressList(db);
        helper.close();
        return progressList;
    }

    // Player:

    static MCGCPlayer readPlayer(long userId) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        MCGCPlayer player = MCGCDbPlayerTableHelper.readPlayer(userId, db);
        helper.close();
        return player;
    }

    static void writeAchievementInfoList(List<MCGCAchievementInfo> achievementList) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        MCGCAchievementInfoDbHelper.writeAchievementInfoList(achievementList, db);
        helper.close();
    }

    /**
     * The table helper saves the whole list in one transaction.
     */
    static void writeAchievementProgressList(List<MCGCAchievementProgress> list) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        MCGCAchievementProgressDbHelper.writeAchievementProgressList(list, db);
        helper.close();
    }

    static void writePlayer(MCGCPlayer player) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        MCGCDbPlayerTableHelper.writePlayer(player, db);
        helper.close();
    }

    /**
     * Records a leaderboard score only as a history entry; no per-entity table is written and no
     * transaction wraps the insert.
     */
    static void writeReportedScore(MCGCLeaderboardScore score) {
        MCGCDatabaseHelper helper = new MCGCDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        MCGCDbHistoryTableHelper.writeChange(
                MCGCDbHistoryTableHelper.Change.fromScore(score), db);
        helper.close();
    }
}
