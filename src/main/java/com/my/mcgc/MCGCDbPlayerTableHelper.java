/*
 * Stores and restores player profiles in a local SQLite table, one row per player id. onCreate
 * builds the table, and onUpgrade adds the socials column when moving from version 1. readPlayer
 * and writePlayer map MCGCPlayer fields to columns by name. The socials map is flattened into a
 * single text column by socialsToString and rebuilt by stringToSocials, so these two must keep the
 * same separators: '&' between socials, '=' between a name and its values, and ',' between values.
 */
package com.my.mcgc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MCGCDbPlayerTableHelper {

    final static String TABLE_NAME = "players";

    final static String COLUMN_ID = "_id";
    final static String COLUMN_FIRST_NAME = "first_name";
    final static String COLUMN_LAST_NAME = "last_name";
    final static String COLUMN_NICK = "nick";
    final static String COLUMN_EMAIL = "email";
    final static String COLUMN_LOCALE = "locale";
    final static String COLUMN_GENDER = "gender";
    final static String COLUMN_BIRTHDAY = "birthday";
    final static String COLUMN_AVATAR_URL = "avatar_url";
    final static String COLUMN_SOCIALS = "socials";

    /**
     * Column list used as the query projection in readPlayer; values are read back by column name,
     * so the order here does not have to match the table.
     */
    final static String[] COLUMNS_ALL = new String[]{
            COLUMN_ID, COLUMN_FIRST_NAME,  COLUMN_LAST_NAME,  COLUMN_NICK,
            COLUMN_EMAIL,  COLUMN_LOCALE,  COLUMN_GENDER,  COLUMN_BIRTHDAY,  COLUMN_AVATAR_URL, COLUMN_SOCIALS
    };

    static void onCreate(SQLiteDatabase db) {
        // Eleven placeholders are filled in argument order: the table name, then ten columns. Id,
        // gender and birthday are INTEGER and the rest are TEXT. Adding a column means adding both
        // a placeholder and an argument in the same position.
        String sql = String.format("CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY NOT NULL," +
                "%s TEXT, %s TEXT, %s TEXT," +
                "%s TEXT, %s TEXT," +
                "%s INTEGER, %s INTEGER," +
                "%s TEXT, %s TEXT" +
                ");",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_FIRST_NAME, COLUMN_LAST_NAME, COLUMN_NICK,
                COLUMN_EMAIL, COLUMN_LOCALE,
                COLUMN_GENDER, COLUMN_BIRTHDAY,
                COLUMN_AVATAR_URL, COLUMN_SOCIALS);

        db.execSQL(sql);
    }

    /**
     * Only an upgrade from version 1 changes the schema; any other oldVersion leaves the table as
     * it is.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) { // version 1 has no socials column
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", TABLE_NAME, COLUMN_SOCIALS);
            db.execSQL(sql);
        }
    }

    /**
     * Returns null when no row has this id; otherwise builds a new MCGCPlayer from the first
     * matching row. The id is bound as a selection argument rather than pasted into the SQL.
     */
    static MCGCPlayer readPlayer(long playerId, SQLiteDatabase db) {
        String selection = COLUMN_ID + "=?";
        String[] selectionArgs = {String.valueOf(playerId)};

        Cursor cursor = db.query(TABLE_NAME, COLUMNS_ALL, selection, selectionArgs, null, null, null);

        MCGCPlayer savedPlayer = null;
        if (cursor.moveToFirst()) {
            savedPlayer = new MCGCPlayer();
            savedPlayer.playerId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            savedPlayer.firstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
            savedPlayer.lastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
            savedPlayer.nick = cursor.getString(cursor.getColumnIndex(COLUMN_NICK));
            savedPlayer.email = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL));
            savedPlayer.locale = cursor.getString(cursor.getColumnIndex(COLUMN_LOCALE));
            // Gender is stored as an integer and mapped back through MCGCPlayerGender.fromInt, the
            // counterpart of the toInt call in writePlayer.
            savedPlayer.gender = MCGCPlayerGender.fromInt(cursor.getInt(cursor.getColumnIndex(COLUMN_GENDER)));
            savedPlayer.birthday = cursor.getLong(cursor.getColumnIndex(COLUMN_BIRTHDAY));
            savedPlayer.avatarUrl = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR_URL));
            // A NULL or empty socials column becomes an empty map, never null.
            String socials = cursor.getString(cursor.getColumnIndex(COLUMN_SOCIALS));
            savedPlayer.setSocials(stringToSocials(socials));
        }
        // Closed after the fields are copied; the returned player keeps no reference to the
        // cursor.
        cursor.close();
        return savedPlayer;
    }

    /**
     * A null map yields null, which is stored as SQL NULL, and an empty map yields "". Entries
     * follow the map's iteration order, with '&' placed only between entries.
     */
    private static String socialsToString(Map<MCGCSocial, List<String>> socials) {
        String strSocials = null;
        if (socials != null) {
            StringBuilder stringBuilder = new StringBuilder();
            Set<Map.Entry<MCGCSocial, List<String>>> entries = socials.entrySet();
            for (Map.Entry<MCGCSocial, List<String>> entry : entries) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(entry.getKey().getSocialName())
                        .append("=")
                        .append(MCGCUtils.listToString(entry.getValue(), ","));
            }
            strSocials = stringBuilder.toString();
        }
        return strSocials;
    }

    /**
     * Rebuilds the map written by socialsToString; keys come from MCGCSocial.fromString. For
     * example, "a=1,2&b=" gives two entries: a with the list [1, 2] and b with an empty list. If a
     * name appears twice, the later segment replaces the earlier one.
     */
    private static Map<MCGCSocial, List<String>> stringToSocials(String socials) {
        Map<MCGCSocial, List<String>> socialHashtable = new Hashtable<>();
        if (socials != null && socials.length() != 0) {
            String[] arrSocials = socials.split("&");
            for (String social : arrSocials) {
                // A social with no values is stored as "name=": its empty part is kept and read
                // back as an empty list.
                String[] pair = social.split("=", -1);
                List<String> list = new ArrayList<>();
                // Skipping the split keeps the list empty, since splitting "" on ',' would give
                // one empty string.
                if (pair[1].length() > 0)
                    Collections.addAll(list, pair[1].split(","));
                socialHashtable.put(MCGCSocial.fromString(pair[0]), list);
            }
        }
        return socialHashtable;
    }

    /**
     * Update-then-insert: the row for player.playerId is updated if it exists, and a new row is
     * inserted only when no row matched. Calling this again for the same id therefore replaces the
     * stored fields.
     */
    static void writePlayer(MCGCPlayer player, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, player.playerId);
        values.put(COLUMN_FIRST_NAME, player.firstName);
        values.put(COLUMN_LAST_NAME, player.lastName);
        values.put(COLUMN_NICK, player.nick);
        values.put(COLUMN_EMAIL, player.email);
        values.put(COLUMN_LOCALE, player.locale);
        values.put(COLUMN_GENDER, player.gender.toInt());
        values.put(COLUMN_BIRTHDAY, player.birthday);
        values.put(COLUMN_AVATAR_URL, player.avatarUrl);
        // Social data goes through socialsToString so that readPlayer can parse it back with
        // stringToSocials.
        values.put(COLUMN_SOCIALS, socialsToString(player.getSocials()));

        String whereClause = COLUMN_ID + "=?";
        String[] whereArgs = {String.valueOf(player.playerId)};
        int rowsAffected = db.update(TABLE_NAME, values, whereClause, whereArgs);
        if (rowsAffected == 0) {
            db.insert(TABLE_NAME, "", values);
        }
    }
}
