// Stand-in for the Supersonic ad SDK's events module (an ad SDK that can't be had here): the
// SQLite store that keeps events of each type until they are sent.
package com.supersonic.eventsmodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseEventsStorage extends SQLiteOpenHelper {
    private static final String TABLE = "events";

    public DataBaseEventsStorage(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "eventid INTEGER, timestamp INTEGER, type TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void saveEvents(List<EventData> events, String type) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (EventData event : events) {
                ContentValues values = new ContentValues();
                values.put("eventid", event.getEventId());
                values.put("timestamp", event.getTimeStamp());
                values.put("type", type);
                values.put("data", event.getAdditionalData());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<EventData> loadEvents(String type) {
        ArrayList<EventData> events = new ArrayList<EventData>();
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"eventid", "timestamp", "data"},
                "type = ?", new String[] {type}, null, null, "timestamp, _id");
        try {
            while (c.moveToNext()) {
                events.add(new EventData(c.getInt(0), c.getLong(1), new JSONObject(c.getString(2))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return events;
    }

    /** The time of the newest stored event of this type, 0 when there is none. */
    public synchronized long getLatestEventTimestamp(String type) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT MAX(timestamp) FROM " + TABLE + " WHERE type = ?", new String[] {type});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized void clearEvents(String type, long upToTimestamp) {
        getWritableDatabase().delete(TABLE, "type = ? AND timestamp <= ?",
                new String[] {type, String.valueOf(upToTimestamp)});
    }
}
