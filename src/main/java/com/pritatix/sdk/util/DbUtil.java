package com.pritatix.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritatix.sdk.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device (SQLite): username, password (as given, already
 * DES-encrypted by the caller), sid, token, timestamp, login time, password-leak warn count and
 * warn end date, and which one is logged in now. Values always go in as SQL parameters.
 */
public class DbUtil {

    private static final String TABLE = "login_user";
    private static final String[] COLUMNS = {"username", "password", "sid", "token", "timestamp",
            "warn_count", "warn_end_date"};
    private static final DbUtil INSTANCE = new DbUtil();

    private Helper mHelper;
    private Context mHelperContext;

    public static DbUtil defaultDB() {
        return INSTANCE;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "pritatix_user.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, password TEXT, sid TEXT,"
                    + " token TEXT, timestamp TEXT, login_time INTEGER, warn_count TEXT DEFAULT '0',"
                    + " warn_end_date TEXT DEFAULT '', is_login INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** One helper per application context (a new app, e.g. in tests, gets a new helper). */
    private SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        if (mHelper == null || mHelperContext != app) {
            mHelper = new Helper(app);
            mHelperContext = app;
        }
        return mHelper.getWritableDatabase();
    }

    /** Saves the user (insert, or update of the existing row) and marks it as the only logged-in one. */
    public synchronized void newUserLogin(Context context, UserBean user) {
        if (user == null || PreCheck.isAnyBlank(user.getUsername())) {
            return;
        }
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            db.execSQL("UPDATE " + TABLE + " SET is_login = 0");
            // The warn fields are this device's reminder state: a login leaves them as they are.
            ContentValues values = values(user, false);
            values.put("login_time", nextLoginTime(db));
            values.put("is_login", 1);
            if (exists(db, user.getUsername())) {
                db.update(TABLE, values, "username = ?", new String[]{user.getUsername()});
            } else {
                values.put("username", user.getUsername());
                values.put("warn_count", "0");
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the user's non-null fields (password only when not blank) to its saved row. */
    public synchronized void updateUserLogin(Context context, UserBean user) {
        if (user == null || user.getUsername() == null) {
            return;
        }
        ContentValues values = values(user, true);
        if (values.size() > 0) {
            db(context).update(TABLE, values, "username = ?", new String[]{user.getUsername()});
        }
    }

    /** The saved user, or null. */
    public synchronized UserBean queryByUsername(Context context, String username) {
        if (username == null) {
            return null;
        }
        try (Cursor c = db(context).query(TABLE, COLUMNS, "username = ?", new String[]{username},
                null, null, null)) {
            return c.moveToFirst() ? read(c, new UserBean()) : null;
        }
    }

    /** All saved users, the latest login first. */
    public synchronized List<UserBean> getSavedAccount(Context context) {
        List<UserBean> list = new ArrayList<UserBean>();
        try (Cursor c = db(context).query(TABLE, COLUMNS, null, null, null, null, "login_time DESC")) {
            while (c.moveToNext()) {
                list.add(read(c, new UserBean()));
            }
        }
        return list;
    }

    /** Fills out with the logged-in user's saved fields; false when nobody is logged in. */
    public synchronized boolean isUserLogin(Context context, UserBean out) {
        try (Cursor c = db(context).query(TABLE, COLUMNS, "is_login = 1", null, null, null,
                "login_time DESC", "1")) {
            if (!c.moveToFirst()) {
                return false;
            }
            if (out != null) {
                read(c, out);
            }
            return true;
        }
    }

    /** Nobody is logged in any more (the accounts stay saved). */
    public synchronized void userLogout(Context context) {
        db(context).execSQL("UPDATE " + TABLE + " SET is_login = 0");
    }

    public synchronized void deleteByUsername(Context context, String username) {
        if (username != null) {
            db(context).delete(TABLE, "username = ?", new String[]{username});
        }
    }

    /** Forgets the saved password of the user (the account stays in the list). */
    public synchronized void deletePwdByUsername(Context context, String username) {
        if (username != null) {
            db(context).execSQL("UPDATE " + TABLE + " SET password = '' WHERE username = ?", new Object[]{username});
        }
    }

    private static boolean exists(SQLiteDatabase db, String username) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE username = ?", new String[]{username})) {
            return c.moveToFirst();
        }
    }

    /** A login time after every saved one, so the order stays right within one millisecond. */
    private static long nextLoginTime(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        try (Cursor c = db.rawQuery("SELECT MAX(login_time) FROM " + TABLE, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                now = Math.max(now, c.getLong(0) + 1);
            }
        }
        return now;
    }

    private static ContentValues values(UserBean user, boolean withWarn) {
        ContentValues v = new ContentValues();
        if (user.getUserpwd() != null && !user.getUserpwd().isEmpty()) {
            v.put("password", user.getUserpwd());
        }
        if (user.getSid() != null) {
            v.put("sid", user.getSid());
        }
        if (user.getToken() != null) {
            v.put("token", user.getToken());
        }
        if (user.getTimestamp() != null) {
            v.put("timestamp", user.getTimestamp());
        }
        if (!withWarn) {
            return v;
        }
        if (user.getWarnCount() != null) {
            v.put("warn_count", user.getWarnCount());
        }
        if (user.getWarnEndDate() != null) {
            v.put("warn_end_date", user.getWarnEndDate());
        }
        return v;
    }

    private static UserBean read(Cursor c, UserBean bean) {
        bean.setUsername(c.getString(0));
        bean.setUserpwd(c.getString(1));
        bean.setSid(c.getString(2));
        bean.setToken(c.getString(3));
        bean.setTimestamp(c.getString(4));
        bean.setWarnCount(c.isNull(5) ? "0" : c.getString(5));
        bean.setWarnEndDate(c.isNull(6) ? "" : c.getString(6));
        return bean;
    }
}
