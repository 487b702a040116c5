/*
 * Stand-in for FBReader's ZLSQLiteConfig (org.geometerplus.zlibrary; not served by any registry):
 * the store of the reader's options (font size, line space, margins, colours, page turning...), a
 * table in the SQLite database "fbreader_config.db" of the app. The latest one made is the store
 * that the ZL*Option classes read and write. Part of the plain FBReader stand-in.
 */
package org.geometerplus.zlibrary.core.sqliteconfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ZLSQLiteConfig {
    private static volatile ZLSQLiteConfig ourInstance;

    private final SQLiteOpenHelper myHelper;

    public static ZLSQLiteConfig Instance() {
        return ourInstance;
    }

    public ZLSQLiteConfig(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        myHelper = new SQLiteOpenHelper(app, "fbreader_config.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE config (groupName TEXT NOT NULL, name TEXT NOT NULL, value TEXT, "
                        + "PRIMARY KEY (groupName, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        ourInstance = this;
    }

    public synchronized String getValue(String group, String name, String defaultValue) {
        try (Cursor c = myHelper.getReadableDatabase().rawQuery(
                "SELECT value FROM config WHERE groupName = ? AND name = ?", new String[] {group, name})) {
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        }
    }

    public synchronized void setValue(String group, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("groupName", group);
        values.put("name", name);
        values.put("value", value);
        myHelper.getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
