/*
 * Keeps a log of achievement progress changes and leaderboard score changes in the entity_history
 * table. Each entry is tagged with a player id and an entity type. Change carries one entry:
 * writeChange inserts it and stores the new row id in it. getChanges reads entries back for one
 * type and player with their ids set, and deleteChange removes an entry by that id.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/*package*/ class MCGCDbHistoryTableHelper {

    static final String TABLE_NAME = "entity_history";

    static final String COLUMN_ID = "_id"; // autoincrement
    static final String COLUMN_PLAYER_ID = "player_id";
    static final String COLUMN_ENTITY_TYPE = "entity_type";
    static final String COLUMN_ENTITY_ID = "entity_id";
    static final String COLUMN_ENTITY_VALUE = "entity_value";

    static final String[] COLUMNS_ALL =
            {COLUMN_ID, COLUMN_PLAYER_ID, COLUMN_ENTITY_TYPE, COLUMN_ENTITY_ID, COLUMN_ENTITY_VALUE};

    /**
     * Tags stored in entity_type so that achievement and leaderboard entries can share one table
     * and be filtered apart.
     */
    static final int ENTITY_TYPE_ACHIEVEMENT = 0x0e01;
    static final int ENTITY_TYPE_LEADERBOARD = 0x0e02;

    static void onCreate(SQLiteDatabase db) {
        final String sql = String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER NOT NULL,%s INTEGER NOT NULL,%s TEXT NOT NULL,%s INTEGER NOT NULL);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_PLAYER_ID,
                COLUMN_ENTITY_TYPE,
                COLUMN_ENTITY_ID,
                COLUMN_ENTITY_VALUE);
        db.execSQL(sql);
    }

    static void deleteChange(Change change, SQLiteDatabase db) {
        // Matches on the row id alone. A Change that was neither written nor read has id 0, which
        // an AUTOINCREMENT key never takes, so it deletes nothing.
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] {String.valueOf(change.id)});
    }

    static List<Change> getChanges(long playerId, int entityType, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME,
                COLUMNS_ALL,
                COLUMN_ENTITY_TYPE + "=? AND " + COLUMN_PLAYER_ID + "=?",
                new String[]{String.valueOf(entityType), String.valueOf(playerId)},
                null, null, null);
        // Entries come back in the database's default order. The playerId argument is reused
        // instead of being read from the row; the WHERE clause makes them equal.
        List<Change> changeList = new ArrayList<Change>(cursor.getCount());
        while (cursor.moveToNext()) {
            Change change = new Change(
                    playerId,
                    cursor.getInt(cursor.getColumnIndex(COLUMN_ENTITY_TYPE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_ENTITY_ID)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_ENTITY_VALUE)));
            change.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            changeList.add(change);
        }
        cursor.close();
        return changeList;
    }

    static void writeChange(Change change, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_PLAYER_ID, change.playerId);
        cv.put(COLUMN_ENTITY_TYPE, change.entityType);
        cv.put(COLUMN_ENTITY_ID, change.entityId);
        cv.put(COLUMN_ENTITY_VALUE, change.entityValue);
        // insert returns -1 on failure, so id becomes -1 when the row was not written.
        change.id = db.insert(TABLE_NAME, "", cv);
    }

    static class Change {

        /**
         * Row id, set only by writeChange or getChanges; deleteChange depends on it.
         */
        private long id;

        long playerId;
        int entityType;
        String entityId;
        /**
         * Progress value for achievements, or score value for leaderboards.
         */
        long entityValue;

        private Change(long playerId, int entityType, String entityId, long entityValue) {
            this.playerId = playerId;
            this.entityType = entityType;
            this.entityId = entityId;
            this.entityValue = entityValue;
        }

        /**
         * Only the progress value is logged; count and unlock time are not part of the history.
         */
        static Change fromProgress(MCGCAchievementProgress progress, long playerId) {
            return new Change(playerId,
                    MCGCDbHistoryTableHelper.ENTITY_TYPE_ACHIEVEMENT,
                    progress.achievementId(),
                    progress.progress());
        }

        static Change fromScore(MCGCLeaderboardScore score) {
            return new Change(score.playerId(),
                    MCGCDbHistoryTableHelper.ENTITY_TYPE_LEADERBOARD,
                    score.leaderboardId(),
                    score.value());
        }
    }
}
