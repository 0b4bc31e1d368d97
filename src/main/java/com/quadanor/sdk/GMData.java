/*
 * Stores key/value text rows in table TEMPData of its own GMTEMPData database, opened directly
 * through SQLiteDatabase. Every operation calls Open first, which reopens the database and creates
 * the table if it is missing, and closes the database afterwards. The constructor opens it once
 * and leaves it open. Keys are always passed as bound parameters.
 */
package com.quadanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;
import java.util.Map;

public class GMData {
    private static final String TBName = "TEMPData";
    /**
     * The id column lets one key appear in several rows; get and getConfig then keep the last row
     * read.
     */
    private static final String SQL_CreateTable = String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, GMKey TEXT,GMValue TEXT)", TBName);
    private Context mContext = null;
    private SQLiteDatabase SqliteDB = null;

    public GMData(Context context) {
        this.mContext = context;
        Open();
    }

    private void Open() {
        this.SqliteDB = this.mContext.openOrCreateDatabase("GMTEMPData", Context.MODE_PRIVATE, null);
        if (!isTableExists(TBName)) {
            this.SqliteDB.execSQL(SQL_CreateTable);
        }
    }

    /**
     * Looks the name up in sqlite_master and closes the cursor on both paths before returning.
     */
    public boolean isTableExists(String tbName) {
        Cursor cursor = this.SqliteDB.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tbName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * ExistsKey opens and closes the database, then Open reopens it for the update or insert. True
     * means a positive updated row count or insert row id; insert returns -1 on failure.
     */
    public boolean set(String Key, String Value) {
        boolean Result = false;
        long NoQuery = 0;
        if (ExistsKey(Key)) {
            Open();
            ContentValues cv = new ContentValues();
            cv.put("GMValue", Value);
            String k = String.valueOf(Key);
            NoQuery = this.SqliteDB.update(TBName, cv, "GMKey=?", new String[]{k});
        } else {
            Open();
            ContentValues cv = new ContentValues();
            cv.put("GMKey", Key);
            cv.put("GMValue", Value);
            NoQuery = this.SqliteDB.insert(TBName, null, cv);
        }
        this.SqliteDB.close();
        if (NoQuery > 0) {
            Result = true;
        }
        return Result;
    }

    public String get(String Key) {
        String value = "";
        Open();
        Cursor cursor = this.SqliteDB.query(TBName, new String[]{"GMValue"}, "GMKey=?", new String[]{String.valueOf(Key)}, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        this.SqliteDB.close();
        return value;
    }

    private boolean ExistsKey(String key) {
        Open();
        boolean Result = false;
        String sql = String.format("select COUNT(GMKey) from %s where GMKey = ?", TBName);
        Cursor cursor = this.SqliteDB.rawQuery(sql, new String[]{String.valueOf(key)});
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                Result = true;
            }
            cursor.close();
        }
        this.SqliteDB.close();
        return Result;
    }

    /**
     * Hashtable rejects nulls, so a row whose key or value is NULL would throw
     * NullPointerException here.
     */
    public Map<String, String> getConfig() {
        Map<String, String> Config = new Hashtable<>();
        Open();
        Cursor c = this.SqliteDB.query(false, TBName, new String[]{"GMKey", "GMValue"}, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Config.put(c.getString(0), c.getString(1));
        }
        c.close();
        this.SqliteDB.close();
        return Config;
    }
}
