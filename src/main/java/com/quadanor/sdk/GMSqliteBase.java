/*
 * Manages one table in an app-private SQLite database file. The constructor looks the table up in
 * sqlite_master and creates it from a column-name-to-type map when it is missing. Writes, counts
 * and existence checks each open the connection, run, and close it again. Connections are shared
 * per file through a static map with reference counting, so nested OpenDB/CloseDB pairs keep the
 * same handle alive. Query and RawQuery do not open anything: the caller must call OpenDB first
 * and keep it open until the cursor is read.
 */
package com.quadanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class GMSqliteBase
{
    private Context mContext;
    private String DBName;
    public  String TableName;
    /**
     * Maps column name to SQL type, and drives both CreateTable and GetFieldsString.
     */
    private ContentValues Fields;
    /**
     * Set by OpenDB and null until the first OpenDB call.
     */
    public SQLiteDatabase SqliteDB=null;

    public GMSqliteBase(Context mcontext,String dbname,String tablename,ContentValues fields)
    {
        this.mContext = mcontext;
        this.DBName=dbname;
        this.TableName=tablename;
        this.Fields=fields;
        // The existence check and the table creation each open and close the connection
        // themselves, so constructing the object touches the database file.
        if(!isTableExists(this.TableName))
        {
            CreateTable(this.Fields);
        }
    }
    //同一数据库文件各线程共用一个连接：OpenDB加引用，CloseDB减引用，最后一次CloseDB时关闭
    private static final Map<String, SQLiteDatabase> OpenDatabases = new HashMap<>();

    /**
     * The cache is keyed by the absolute database path. An open handle is reused with
     * acquireReference; otherwise a new one is opened and replaces the closed entry. Every OpenDB
     * must be matched by exactly one CloseDB.
     */
    public void OpenDB(){
        String path = mContext.getDatabasePath(DBName).getPath();
        synchronized (OpenDatabases) {
            SQLiteDatabase db = OpenDatabases.get(path);
            if (db != null && db.isOpen()) {
                db.acquireReference();
            } else {
                db = mContext.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
                OpenDatabases.put(path, db);
            }
            SqliteDB = db;
        }
    }

    public void CloseDB(){
        synchronized (OpenDatabases) {
            // close() releases one reference, and the connection only really closes when the last
            // reference goes. After that the cached entry reports isOpen false, and the next
            // OpenDB reopens the file.
            SqliteDB.close();
        }
    }

    //字段名以,号分开
    public String GetFieldsString(){
        // Joins the non-empty keys with commas and drops the trailing comma, e.g. {UserName:TEXT,
        // RegType:INTEGER} gives "UserName,RegType" in keySet order. With no non-empty key, temp
        // is empty and substring(0,-1) throws.
        StringBuilder FieldString=new StringBuilder();

        for(String key : Fields.keySet())
        {
            if(!key.isEmpty()) {
                FieldString.append(String.format("%s,", key));
            }
        }
        String temp=FieldString.toString();
        return temp.substring(0,temp.length()-1);
    }
    /** 判断表是否存在 */
    public boolean isTableExists(String TableName)
    {
        OpenDB();
        String SQL = String.format("select DISTINCT tbl_name from sqlite_master where tbl_name = '%s'", TableName);
        Cursor cursor = SqliteDB.rawQuery(SQL, null);
        boolean result=false;
        if (cursor != null)
        {
            // The table exists when the sqlite_master query returns at least one row.
            if (cursor.getCount() > 0)
            {
                result=true;
            }
            cursor.close();
        }
        CloseDB();
        return result;
    }
    //创建表
    public void CreateTable(ContentValues Fields){
        OpenDB();
        StringBuilder CreateTableString=new StringBuilder();
        // The ID column is always added as an autoincrement primary key. Any Fields key named id,
        // in any case, is skipped so the column is not declared twice, and so are entries with an
        // empty type. For example, {UserName:TEXT} yields "CREATE TABLE Users (ID INTEGER PRIMARY
        // KEY AUTOINCREMENT,UserName TEXT )".
        CreateTableString.append(String.format("CREATE TABLE %s (ID INTEGER PRIMARY KEY AUTOINCREMENT,",this.TableName));
        StringBuilder FieldString=new StringBuilder();
        for(String key : Fields.keySet()) {
             String Value = Fields.get(key).toString();
             if(!key.toLowerCase().equals("id")) {
                 if (!key.isEmpty() && !Value.isEmpty()) {
                     FieldString.append(String.format("%s %s,", key, Value));
                 }
             }
        }
        String temp=FieldString.toString();
        temp=temp.substring(0,temp.length()-1);
        CreateTableString.append(String.format("%s )",temp));
        SqliteDB.execSQL(CreateTableString.toString());
        CloseDB();
    }

    //新增
    public long Insert(ContentValues data){
        long result=0;
        // Empty data skips the database and returns 0; SQLiteDatabase.insert itself returns -1
        // when the insert fails.
        if(data.size()>0) {
            OpenDB();
            result = SqliteDB.insert(this.TableName, null, data);
            CloseDB();
        }
        return result;
    }

    //删除
    public int Delete(String whereString,String[] whereArgs){
        OpenDB();
        int result=0;
        // whereArgs fill the ? placeholders in whereString; a null whereString deletes every row.
        result= SqliteDB.delete(this.TableName, whereString,whereArgs);
        CloseDB();
        return result;
    }
    //更新
    public int Update(ContentValues values,String whereClause,String[] whereArgs){
        OpenDB();
        int result=0;
        result= SqliteDB.update(this.TableName,values,whereClause,whereArgs);
        CloseDB();
        return result;
    }

    //查询
    public Cursor Query(String Field,String WhereString,String OrderBy,String Limit){
        String[] columns=Field.split(",");
        // The comma-separated Field string becomes the column list. No selection arguments are
        // passed, so WhereString must be a complete condition.
        Cursor cursor= SqliteDB.query(this.TableName,columns,WhereString,null,null,null,OrderBy,Limit);
        return cursor;
    }
    public Cursor RawQuery(String SQL){
        Cursor cursor = SqliteDB.rawQuery(SQL, null);
        return cursor;
    }
    //查询是否存在
    public boolean Exists(String WhereString){
        OpenDB();
        boolean Result=false;
        // WhereString is inserted as-is, and the method returns true when at least one row
        // matches.
        String SQL = String.format("Select Count(id) From %s Where %s", TableName, WhereString);
        Cursor c = RawQuery(SQL);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                if (c.getInt(0) > 0)
                {
                    Result = true;
                }
            }
            c.close();
        }
        CloseDB();
        return Result;
    }
    //查询Count
    public int Count(){
        OpenDB();
        int Count=0;
        // Autoincrement ids start at 1, so id>0 counts every row.
        String SQL = String.format("Select Count(id) From %s Where id>0", TableName);
        Cursor c = RawQuery(SQL);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                Count = c.getInt(0);
            }
            c.close();
        }
        CloseDB();
        return Count;
    }
}
