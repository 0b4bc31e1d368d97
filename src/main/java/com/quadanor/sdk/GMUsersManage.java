/*
 * Stores logged-in user records in the Users table of the GMData database and reads them back as
 * string maps. The current user is the row with the newest AddTime. Save refreshes AddTime, so the
 * most recently saved account becomes current, and SaveRoleInfo and the getters all read through
 * getCurrentLogin. Reads open the shared connection themselves because GMSqliteBase.Query does
 * not.
 */
package com.quadanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GMUsersManage {
    private Context mContext;
    /**
     * Static, so every instance shares one handle, and each constructor replaces it with a new one
     * for the same table.
     */
    private static GMSqliteBase db;
    private static String TableName = "Users";

    public GMUsersManage(Context context) {
        this.mContext = context;
        // Only the data columns are listed; GMSqliteBase adds the ID primary key itself.
        ContentValues Fields = new ContentValues();
        Fields.put("UserId", "INTEGER");
        Fields.put("UserSign", "TEXT");
        Fields.put("UserKey", "TEXT");
        Fields.put("UserName", "TEXT");
        Fields.put("Password", "TEXT");
        Fields.put("RegType", "INTEGER");
        Fields.put("FBId", "TEXT");
        Fields.put("FBEmail", "TEXT");
        Fields.put("FBTokenforbusiness", "TEXT");
        Fields.put("RoleName", "TEXT");
        Fields.put("RoleLevel", "TEXT");
        Fields.put("AddTime", "INTEGER");
        Fields.put("LoginTime", "INTEGER");
        db = new GMSqliteBase(this.mContext, "GMData", TableName, Fields);
    }

    //保存登录信息
    public void Save(ContentValues User) {
        // Records without a UserName are ignored, because the name is the key used to choose
        // between update and insert.
        if (User.containsKey("UserName")) {
            // quotes are doubled so the name stays a SQL string literal
            String WhereString = String.format("UserName = '%s'", String.valueOf(User.get("UserName")).replace("'", "''"));
            // AddTime is stamped in milliseconds on every save, for both insert and update, so
            // this user sorts first in getCurrentLogin.
            User.put("AddTime", System.currentTimeMillis());
            if (db.Exists(WhereString)) {
                // The update binds the raw name as an argument, so no escaping is needed here,
                // unlike the literal passed to Exists.
                db.Update(User, "UserName=?", new String[]{String.valueOf(User.get("UserName"))});
            } else {
                db.Insert(User);
            }
        }
    }

    //登陆时，保存角色信息
    public void SaveRoleInfo(String RoleName, int RoleLevel) {
        // Targets the current (newest AddTime) user; with an empty table the map is empty and
        // nothing is updated.
        Map<String, String> User = getCurrentLogin("");
        if (User != null && User.size() > 0) {
            ContentValues values = new ContentValues();
            values.put("RoleName", RoleName);
            // The int level is written into a TEXT column.
            values.put("RoleLevel", RoleLevel);
            db.Update(values, "UserName=?", new String[]{String.valueOf(User.get("UserName"))});
        }
    }

    //获取当前登录的用户信息，一条记录
    public Map<String, String> getCurrentLogin(String where) {
        // Opened here because Query uses the handle without opening it, and the handle must stay
        // open until the cursor is closed below.
        db.OpenDB();
        if (where == null) {
            where = "";
        }
        Map<String, String> user = new Hashtable<String, String>();
        // Columns come from GetFieldsString, so ID is not among them; an empty where selects all
        // rows, and limit "1" with AddTime Desc keeps only the newest.
        Cursor c = db.Query(db.GetFieldsString(), where, "AddTime Desc", "1");
        if (c != null) {
            if (c.moveToFirst()) {
                String[] cName = c.getColumnNames();
                for (String i : cName) {
                    String value = c.getString(c.getColumnIndex(i));
                    // NULL columns become "", so callers never get null for a column that exists.
                    if (value == null) {
                        value = "";
                    }
                    user.put(i, value);
                }
            }
            c.close();
        }
        db.CloseDB();
        return user;
    }

    //获取 UserId
    public long getLoginUserId() {
        Map<String, String> User = getCurrentLogin("");
        long result = 0;
        if (User != null && User.size() > 0) {
            String Value = User.get("UserId");
            if (Value != null && !Value.equals("") && Value.length() != 0) {
                // A non-numeric value makes parseLong throw NumberFormatException; an empty map or
                // a blank value yields 0.
                result = Long.parseLong(Value);
            } else {
                result = 0;
            }
        }
        return result;
    }

    //获取 UserName
    public String getLoginUserName() {
        Map<String, String> User = getCurrentLogin("");
        String result = "";
        if (User != null && User.size() > 0) {
            result = User.get("UserName");
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    //获取 UserKey
    public String getLoginUserKey() {
        Map<String, String> User = getCurrentLogin("");
        String result = "";
        if (User != null && User.size() > 0) {
            result = User.get("UserKey");
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    //获取 UserList
    public ArrayList<Map<String, String>> GetUserList(int RegType, int pagesize) {
        db.OpenDB();
        String where = "";
        // A RegType of 0 or less applies no filter; for example, RegType 2 gives " RegType=2 ".
        if (RegType > 0) {
            where = " RegType=" + RegType + " ";
        }
        ArrayList<Map<String, String>> userlist = new ArrayList<Map<String, String>>();
        // pagesize becomes the LIMIT, and rows are ordered by LoginTime, then by AddTime, newest
        // first.
        Cursor c = db.Query(db.GetFieldsString(), where, "LoginTime Desc,AddTime Desc", "" + pagesize);
        if (c != null) {
            String[] cName = c.getColumnNames();
            while (c.moveToNext()) {
                Map<String, String> user = new Hashtable<String, String>();
                for (String i : cName) {
                    String value = c.getString(c.getColumnIndex(i));
                    if (value == null) {
                        value = "";
                    }
                    user.put(i, value);
                }
                userlist.add(user);
            }
            c.close();
        }
        db.CloseDB();
        return userlist;
    }

    //获取 UserKey
    String GetUserKey(String UserName) {
        db.OpenDB();
        String result = "";
        // Up to five rows can match, but only the first row's key is returned, and "" when none
        // match.
        Cursor c = db.SqliteDB.query(db.TableName, new String[]{"UserKey"}, "UserName=?", new String[]{String.valueOf(UserName)}, null, null, null, "5");
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        }
        db.CloseDB();
        return result;
    }

    //删除用户登录信息
    public int deleteUserLogin(String where) {
        db.OpenDB();
        int Result = 0;
        // A null or empty where skips the delete, so this method never removes every row; the
        // inner Delete reuses the handle opened here.
        if (where != null && !where.equals("")) {
            Result = db.Delete(where, null);
        }
        db.CloseDB();
        return Result;
    }
}
