/*
 * Maps MCGCAchievementProgress objects to rows of the achievement_progress table, one row per
 * achievement code, and back again. MCGCDatabaseHelper creates the table through onCreate and
 * calls the read and write methods with a database it has already opened.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/*package*/ class MCGCAchievementProgressDbHelper {

    static final String TABLE_NAME = "achievement_progress";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_PROGRESS = "progress";
    static final String COLUMN_COUNT = "count";
    static final String COLUMN_UNLOCK_TIME = "unlock_time";

    static final String[] COLUMNS_ALL = {COLUMN_ID, COLUMN_PROGRESS, COLUMN_COUNT, COLUMN_UNLOCK_TIME};

    static void onCreate(SQLiteDatabase db) {
        // The achievement code is the TEXT primary key, so the table holds at most one row per
        // code.
        final String sql = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s INTEGER NOT NULL,%s INTEGER NOT NULL,%s INTEGER NOT NULL);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_PROGRESS,
                COLUMN_COUNT,
                COLUMN_UNLOCK_TIME);
        db.execSQL(sql);
    }

    // Reading:

    private static MCGCAchievementProgress readAchievementProgressFromCursor(Cursor cursor) {
        // Progress passes through setProgress, so stored values outside 0..100 come back clamped.
        MCGCAchievementProgress progress = new MCGCAchievementProgress();
        progress.setAchievementId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        progress.setProgress(cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS)));
        progress.setCount(cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT)));
        progress.setUnlockTime(cursor.getLong(cursor.getColumnIndex(COLUMN_UNLOCK_TIME)));
        return progress;
    }

    static MCGCAchievementProgress readAchievementProgress(String achievementId, SQLiteDatabase db) {
        // Returns null when no row matches; the cursor is closed on both paths.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, COLUMN_ID + "=?", new String[] {achievementId}, null, null, null);
        MCGCAchievementProgress progress = null;
        if (cursor.moveToFirst()) {
            progress = readAchievementProgressFromCursor(cursor);
        }
        cursor.close();
        return progress;
    }

    static List<MCGCAchievementProgress> readAchievementProgressList(SQLiteDatabase db) {
        // Rows come back in the database's default order with no sorting; an empty table gives an
        // empty list rather than null.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, null, null, null, null, null);
        List<MCGCAchievementProgress> progressList = new ArrayList<MCGCAchievementProgress>(cursor.getCount());
        while (cursor.moveToNext()) {
            progressList.add(readAchievementProgressFromCursor(cursor));
        }
        cursor.close();
        return progressList;
    }

    // Writing:

    static void writeAchievementProgress(MCGCAchievementProgress progress, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, progress.achievementId());
        values.put(COLUMN_PROGRESS, progress.progress());
        values.put(COLUMN_COUNT, progress.count());
        values.put(COLUMN_UNLOCK_TIME, progress.unlockTime());
        // Upsert: update the row with this code, and insert only when no row was updated, so a
        // second write for the same code changes the existing row instead of hitting the primary
        // key.
        if (db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(progress.achievementId())}) == 0) {
            db.insert(TABLE_NAME, "", values);
        }
    }

    static void writeAchievementProgressList(List<MCGCAchievementProgress> progressList, SQLiteDatabase db) {
        // All rows are written in one transaction. If any write throws, endTransaction rolls every
        // row back and the exception still propagates, since nothing here catches it.
        db.beginTransaction();
        try {
            for (MCGCAchievementProgress progress : progressList) {
                writeAchievementProgress(progress, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
