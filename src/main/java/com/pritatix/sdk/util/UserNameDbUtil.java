/*
 * Keeps one row per username in a SQLite table with a login_time stamp; the shared instance opens
 * its helper lazily, and every public method locks that instance so writes and reads do not
 * overlap. A login upserts the name with a stamp newer than any stored one, and the saved list is
 * read back by that stamp, newest first.
 */
package com.pritatix.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers / usernames used on the login home (SQLite), the latest first.
 */
public class UserNameDbUtil {

    private static final String TABLE = "login_username";
    private static final UserNameDbUtil INSTANCE = new UserNameDbUtil();

    private Helper mHelper;
    private Context mHelperContext;

    public static UserNameDbUtil defaultDB() {
        return INSTANCE;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "pritatix_username.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With username as primary key, logging in the same name again replaces its row
            // instead of adding a second one.
            db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, login_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        // The helper is built on the application Context and reused until that Context changes.
        if (mHelper == null || mHelperContext != app) {
            mHelper = new Helper(app);
            mHelperContext = app;
        }
        return mHelper.getWritableDatabase();
    }

    /** Saves the name (or moves it to the top of the list). */
    public synchronized void newUserLogin(Context context, String username) {
        if (PreCheck.isAnyBlank(username)) {
            return;
        }
        SQLiteDatabase db = db(context);
        long time = System.currentTimeMillis();
        try (Cursor c = db.rawQuery("SELECT MAX(login_time) FROM " + TABLE, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                // Staying above the stored maximum keeps the order strict when two logins share a
                // millisecond or the clock went back: a stored 1000 and a clock of 900 give 1001.
                time = Math.max(time, c.getLong(0) + 1);
            }
        }
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("login_time", time);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Saved names, the latest first (a new modifiable list). */
    public synchronized List<String> getSavedAccount(Context context) {
        List<String> list = new ArrayList<String>();
        try (Cursor c = db(context).query(TABLE, new String[]{"username"}, null, null, null, null,
                "login_time DESC")) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        return list;
    }

    public synchronized void deleteByUsername(Context context, String username) {
        // Null is ignored; a name not in the table deletes nothing.
        if (username != null) {
            db(context).delete(TABLE, "username = ?", new String[]{username});
        }
    }
}
