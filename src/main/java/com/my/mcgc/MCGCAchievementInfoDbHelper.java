/*
 * Stores the achievement catalogue in one SQLite table keyed by achievement id, with the
 * repeatable flag kept as 0 or 1. Callers pass in an open database. Reads map each row back
 * through the package constructor, and the write replaces the whole table's contents at once.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/*package*/ class MCGCAchievementInfoDbHelper {

    static final String TABLE_NAME = "achievement_info";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_REPEATABLE = "repeatable";

    static final String[] COLUMNS_ALL = {COLUMN_ID, COLUMN_REPEATABLE};

    static void onCreate(SQLiteDatabase db) {
        // Produces "CREATE TABLE achievement_info (_id TEXT PRIMARY KEY,repeatable INTEGER NOT
        // NULL);".
        final String sql = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY,%s INTEGER NOT NULL);",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_REPEATABLE);
        db.execSQL(sql);
    }

    // Reading:

    private static MCGCAchievementInfo readAchievementInfoFromCursor(Cursor cursor) {
        return new MCGCAchievementInfo(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_REPEATABLE)) == 1);
    }

    static boolean hasInfo(SQLiteDatabase db) {
        // The limit "1" fetches at most one row, which is enough to tell an empty table from a
        // filled one.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, null, null, null, null, null, "1");
        boolean hasInfo = cursor.moveToFirst();
        cursor.close();
        return hasInfo;
    }

    /**
     * Returns null when no row has the id.
     */
    static MCGCAchievementInfo readAchievementInfo(String achievementId, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, COLUMN_ID + "=?", new String[] {achievementId}, null, null, null);
        MCGCAchievementInfo info = null;
        if (cursor.moveToFirst()) {
            info = readAchievementInfoFromCursor(cursor);
        }
        cursor.close();
        return info;
    }

    static List<MCGCAchievementInfo> readAchievementList(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, null, null, null, null, null);
        // Sized from the row count; an empty table gives an empty list, not null.
        List<MCGCAchievementInfo> list = new ArrayList<MCGCAchievementInfo>(cursor.getCount());
        while (cursor.moveToNext()) {
            list.add(readAchievementInfoFromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    // Writing:

    static void writeAchievementInfoList(List<MCGCAchievementInfo> list, SQLiteDatabase db) {
        // The catalogue is replaced as a whole in one transaction.
        db.beginTransaction();
        try {
            // Clearing first means entries dropped on the server also disappear here. If anything
            // throws before setTransactionSuccessful, endTransaction rolls back and the old rows
            // remain.
            db.delete(TABLE_NAME, null, null);
            for (MCGCAchievementInfo info : list) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, info.achievementId());
                values.put(COLUMN_REPEATABLE, info.isRepeatable() ? 1 : 0);
                // Ids are the primary key, so a repeated id fails to insert. insert reports this
                // by returning -1 rather than throwing, so the first copy is kept.
                db.insert(TABLE_NAME, "", values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
