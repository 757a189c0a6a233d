/*
 * Each method opens the database through the helper, runs one statement and closes the helper, so
 * no connection is held between calls. Rows come back newest first by their autoincrement id.
 * Deleting by path removes every row with that path, and the photo file as well.
 */
package com.cyneto.hide_photo_videos_lock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The intruder photos taken by the lock screen: for each, the photo's path, the time it was taken
 * and the name of the app (or "Wifi"/"Bluetooth") it tried to open. Kept in a small SQLite table.
 */
public class IntruderLog {
    private static final String TABLE = "intruders";
    private final SQLiteOpenHelper helper;

    public static class Entry {
        public final String path;
        public final String time;
        public final String appName;

        Entry(String path, String time, String appName) {
            this.path = path;
            this.time = time;
            this.appName = appName;
        }
    }

    public IntruderLog(Context context) {
        // Version 1: onCreate makes the table on first open, and onUpgrade does nothing.
        helper = new SQLiteOpenHelper(context, "intruders.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time TEXT, app_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void addEntry(String path, String time, String appName) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", time);
        values.put("app_name", appName);
        // path is not unique, so adding the same path twice gives two rows.
        helper.getWritableDatabase().insert(TABLE, null, values);
        helper.close();
    }

    /** All entries, newest first. */
    public ArrayList<Entry> getEntries() {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"path", "time", "app_name"},
                null, null, null, null, "_id DESC");
        while (cursor.moveToNext())
            entries.add(new Entry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
        helper.close();
        return entries;
    }

    /** Removes the entry of this photo and the photo file itself. */
    public void deleteEntry(String path) {
        helper.getWritableDatabase().delete(TABLE, "path = ?", new String[]{path});
        helper.close();
        // The file is deleted even when no row matched.
        new File(path).delete();
    }
}
