/*
 * Keeps the SDK's server-side settings as key/value text rows in the Config table of the GMData
 * database and serves them through typed getters. checkVersion runs on a background thread and
 * downloads a version string. When that string differs from the stored Version, it downloads the
 * matching JSON file, and Load writes every top-level key into the table through set; only after
 * that succeeds is the new Version recorded. When no version can be fetched and none is stored, a
 * built-in JSON is loaded instead. Most getters cache the first non-empty value in a static field,
 * so all instances share those values.
 */
package com.quadanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GMConfig {
    private static String APIDomain = "";
    private static String AdwordsAnalysis_URL = "";
    private static String AnalysisURL = "";
    private static String AppUserDomain = "";
    private static int Copartner = 0;
    private static int GMCrashLogStatus = 0;
    private static String GMShareURL = "";
    private static String ForcedUpdateInfo = "";
    /**
     * Shared by all instances; each constructor replaces it with a new handle, so every GMConfig
     * uses the handle built last.
     */
    private static GMSqliteBase db = null;
    private static String TableName = "Config";
    private static int SystemId = 0;
    private static String PayAPIURL = "";
    private static String PayURL = "";
    private static String PayTypeList = "";
    private static long LoginTimeout = 0;
    private static String Version = "";
    private static int PaymentMode = 0;
    /**
     * An instance field, unlike the other caches, so each GMConfig reads GMFTP from the table once
     * on its own.
     */
    private String GMFTP;
    private Context mContext;

    /**
     * Describes the two text columns and binds the static db to table Config in database GMData;
     * the getters, set and Load all need this to have run first.
     */
    public GMConfig(Context context) {
        this.mContext = context;
        ContentValues Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
        db = new GMSqliteBase(this.mContext, "GMData", TableName, Fields);
    }

    public void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isupdate = false;
                    String URL = "[ConfigUrl]/Android/Version/[GameId]/[PackageType].txt";
                    // The placeholders are filled from GMApp; the same three values also pick the
                    // config file in setConfig, so the version file and the config file stay in
                    // step.
                    String VersionURL = URL.replace("[ConfigUrl]", GMApp.getConfigURL()).replace("[GameId]", GMApp.getGameId()).replace("[PackageType]", GMApp.getPackageType());
                    String TempVersion = Comm.HTTPClient_GET(GMConfig.this.mContext, VersionURL);
                    Log.i("SDKConfig", "GMLog_Config最新版本號：" + TempVersion);
                    if (TempVersion == null || TempVersion.equals("") || TempVersion.length() <= 0) {
                        // No version from the server: the built-in configuration stands in until one has been downloaded
                        if (GMConfig.this.getVersion().equals("")) {
                            GMConfig.this.setDefaultConfig();
                        }
                        return;
                    }
                    String ClientVersion = GMConfig.this.getVersion();
                    // Any difference counts as an update, not only a higher version: if the stored
                    // version is "2" and the server returns "1", the config is still downloaded.
                    if (!ClientVersion.equals(TempVersion)) {
                        isupdate = true;
                    }
                    if (isupdate) {
                        // The version is kept only once its config has loaded, so a failed download is tried again
                        if (GMConfig.this.setConfig(TempVersion)) {
                            GMConfig.this.set("Version", TempVersion);
                        }
                    }
                } catch (Exception ex) {
                    // Errors only reach the log; the stored config and Version stay as they were.
                    Log.e("SDKConfig", "GMLog_" + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds the versioned JSON URL and hands the body to Load, so it returns false when the
     * download is empty or is not valid JSON.
     */
    boolean setConfig(String NewVersion) {
        String URL = "[ConfigUrl]/Android/Config/[GameId]/[PackageType]_[Version].json";
        String ConfigURL = URL.replace("[ConfigUrl]", GMApp.getConfigURL()).replace("[GameId]", GMApp.getGameId()).replace("[PackageType]", GMApp.getPackageType()).replace("[Version]", NewVersion);
        Log.i("SDKConfig", "GMLog_" + ConfigURL);
        String JsonString = Comm.HTTPClient_GET(this.mContext, ConfigURL);
        return Load(JsonString);
    }

    void setDefaultConfig() {
        String ConfigJson = "{\"SystemId\":3,\"Copartner\":1,\"APIDomain\":\"https://api.vendor.example\",\"AppUserDomain\":\"https://www2.vendor.example/APPUser\",\"PaymentMode\":0,\"PayAPIURL\":\"https://payapi.vendor.example/v2/SDKPayAPI.ashx\",\"PayURL\":\"https://www2.vendor.example/APPRecharge\",\"PayTypeList\":{\"Default\":\"1,36,2,167,169\"},\"LoginTimeout\":86400,\"isSelectGame\":0,\"isSelectPackage\":0,\"isSelectArea\":0,\"isSelectCard\":0,\"Debug\":0,\"AnalysisURL\":\"http://api.vendor.example/API/Analysis/App.ashx?Action=[Action]&SystemId=[SystemId]&GameId=[GameId]&ServerId=[ServerId]&RoleName=[RoleName]&RoleId=[RoleId]&Lang=[Lang]&AdsId=[AdsId]\",\"AdwordsAnalysis_URL\":\"http://api.vendor.example/API/Analysis/GoogleAdwords.ashx?AdAction=[Action]&AdRdid=[Rdid]&AdBundleId=[BundleId]&appversion=[appversion]&SystemId=[SystemId]\",\"GMShareURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMCrashLogStatus\":1,\"GMFTP\":{\"HostName\":\"203.0.113.10\",\"Port\":21}}";
        // The package type is matched case-insensitively, so "GooglePlay" and "googleplay" both
        // take the second JSON, which differs from the first only in PaymentMode and PayTypeList.
        if (GMApp.getPackageType().toLowerCase().equals("googleplay")) {
            ConfigJson = "{\"SystemId\":3,\"Copartner\":1,\"APIDomain\":\"https://api.vendor.example\",\"AppUserDomain\":\"https://www2.vendor.example/APPUser\",\"PaymentMode\":2,\"PayAPIURL\":\"https://payapi.vendor.example/v2/SDKPayAPI.ashx\",\"PayURL\":\"https://www2.vendor.example/APPRecharge\",\"PayTypeList\":{\"Default\":\"1,36\"},\"LoginTimeout\":86400,\"isSelectGame\":0,\"isSelectPackage\":0,\"isSelectArea\":0,\"isSelectCard\":0,\"Debug\":0,\"AnalysisURL\":\"http://api.vendor.example/API/Analysis/App.ashx?Action=[Action]&SystemId=[SystemId]&GameId=[GameId]&ServerId=[ServerId]&RoleName=[RoleName]&RoleId=[RoleId]&Lang=[Lang]&AdsId=[AdsId]\",\"AdwordsAnalysis_URL\":\"http://api.vendor.example/API/Analysis/GoogleAdwords.ashx?AdAction=[Action]&AdRdid=[Rdid]&AdBundleId=[BundleId]&appversion=[appversion]&SystemId=[SystemId]\",\"GMShareURL\":\"http://games.vendor.example/m_quest/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]\",\"GMCrashLogStatus\":1,\"GMFTP\":{\"HostName\":\"203.0.113.10\",\"Port\":21}}";
        }
        // The result is ignored and Version is not written, so while the server returns nothing
        // the defaults are written again on each checkVersion.
        Load(ConfigJson);
    }

    /**
     * Writes each top-level key through set. getString turns numbers into text such as "86400",
     * and nested objects such as PayTypeList and GMFTP into their JSON text. An exception part way
     * stops the loop with the earlier keys already written and returns false. Null or empty input
     * returns false without touching the table.
     */
    boolean Load(String JsonString) {
        if (JsonString != null && JsonString.length() > 0) {
            try {
                JSONObject json = new JSONObject(JsonString);
                Iterator it = json.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    set(key, json.getString(key));
                    Log.i("SDKConfig", "GMLog_ set key：" + key + "=" + json.getString(key));
                }
                Log.i("SDKConfig", "GMLog_" + JsonString);
                return true;
            } catch (Exception ex) {
                Log.e("SDKConfig", "GMLog_ json error:" + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Zero means not loaded yet. The first call that finds a stored value such as "3" parses it to
     * 3, and later calls skip the table. Non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getSystemId() {
        if (SystemId == 0) {
            String temp = get("SystemId");
            if (temp != null && !temp.equals("") && temp.trim().length() > 0) {
                SystemId = Integer.parseInt(temp);
            }
        }
        Log.i("SDKConfig", "GMLog_ SystemId：" + SystemId);
        return SystemId;
    }

    /**
     * Cached like getSystemId; a stored "0" is read and parsed on every call, because 0 also marks
     * the field as not loaded.
     */
    public int getCopartner() {
        if (Copartner == 0) {
            String temp = get("Copartner");
            if (temp != null && !temp.equals("") && temp.trim().length() > 0) {
                Copartner = Integer.parseInt(temp);
            }
        }
        Log.i("SDKConfig", "GMLog_ Copartner：" + Copartner);
        return Copartner;
    }

    /**
     * Queries the table until a non-empty value is found, then returns the static copy without
     * another query; the string getters below follow the same pattern.
     */
    public String getAPIDomain() {
        if (APIDomain == null || APIDomain.equals("") || APIDomain.length() == 0) {
            APIDomain = get("APIDomain");
        }
        return APIDomain;
    }

    public String getAppUserDomain() {
        if (AppUserDomain == null || AppUserDomain.equals("") || AppUserDomain.length() == 0) {
            AppUserDomain = get("AppUserDomain");
        }
        return AppUserDomain;
    }

    public String getPayAPIURL() {
        if (PayAPIURL == null || PayAPIURL.equals("") || PayAPIURL.length() == 0) {
            PayAPIURL = get("PayAPIURL");
        }
        return PayAPIURL;
    }

    public String getPayURL() {
        if (PayURL == null || PayURL.equals("") || PayURL.length() == 0) {
            PayURL = get("PayURL");
        }
        return PayURL;
    }

    public String getPayTypeList() {
        if (PayTypeList == null || PayTypeList.equals("") || PayTypeList.length() == 0) {
            PayTypeList = get("PayTypeList");
        }
        return PayTypeList;
    }

    /**
     * Stays empty until a config has been loaded from the server, and checkVersion uses that empty
     * value to decide whether to fall back to the defaults.
     */
    public String getVersion() {
        if (Version == null || Version.equals("") || Version.length() == 0) {
            Version = get("Version");
        }
        Log.i("SDKConfig", "GMLog_ Version：" + Version);
        return Version;
    }

    /**
     * The stored text is parsed as an int and widened to long, so it must be an integer within int
     * range; "86400" gives 86400.
     */
    public long getLoginTimeout() {
        if (LoginTimeout == 0) {
            String temp = get("LoginTimeout");
            if (temp != null && !temp.equals("") && temp.trim().length() > 0) {
                LoginTimeout = Integer.parseInt(temp);
            }
        }
        return LoginTimeout;
    }

    public String getAdwordsAnalysis_URL() {
        if (AdwordsAnalysis_URL == null || AdwordsAnalysis_URL.equals("") || AdwordsAnalysis_URL.length() == 0) {
            AdwordsAnalysis_URL = get("AdwordsAnalysis_URL");
        }
        return AdwordsAnalysis_URL;
    }

    public String getAnalysisURL() {
        if (AnalysisURL == null || AnalysisURL.equals("") || AnalysisURL.length() == 0) {
            AnalysisURL = get("AnalysisURL");
        }
        return AnalysisURL;
    }

    public String getGMShareURL() {
        if (GMShareURL == null || GMShareURL.equals("") || GMShareURL.length() == 0) {
            GMShareURL = get("GMShareURL");
        }
        return GMShareURL;
    }

    /**
     * Unlike the getters above, this queries the table on every call. The static field keeps the
     * last parsed value and is returned unchanged when the key is missing or empty.
     */
    public int getPaymentMode() {
        String temp = get("PaymentMode");
        if (temp != null && !temp.equals("") && temp.trim().length() > 0) {
            PaymentMode = Integer.parseInt(temp);
        }
        return PaymentMode;
    }

    /**
     * Works the same way as getPaymentMode: the value is read on each call, and the last parsed
     * value is kept when the key is absent.
     */
    public int getGMCrashLogStatus() {
        String temp = get("GMCrashLogStatus");
        if (temp != null && !temp.equals("") && temp.trim().length() > 0) {
            GMCrashLogStatus = Integer.parseInt(temp);
        }
        return GMCrashLogStatus;
    }

    public String getGMFTP() {
        if (this.GMFTP == null || this.GMFTP.equals("") || this.GMFTP.length() == 0) {
            this.GMFTP = get("GMFTP");
        }
        return this.GMFTP;
    }

    public String getForcedUpdateInfo() {
        if (ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() == 0) {
            ForcedUpdateInfo = get("ForcedUpdateInfo");
        }
        return ForcedUpdateInfo;
    }

    /**
     * Lists every row as a "key=value" line ending in \r\n, taking columns 0 and 1 in the order
     * GetFieldsString gives them.
     */
    public String printConfig() {
        StringBuffer Config = new StringBuffer();
        db.OpenDB();
        Cursor c = db.Query(db.GetFieldsString(), null, null, null);
        while (c.moveToNext()) {
            Config.append(String.format("%s=%s\r\n", c.getString(0), c.getString(1)));
        }
        c.close();
        db.CloseDB();
        return Config.toString();
    }

    /**
     * Returns a fresh snapshot of all rows; a later row with the same key overwrites an earlier
     * one in the map.
     */
    public Map<String, String> getConfig() {
        Map<String, String> Config = new Hashtable<>();
        db.OpenDB();
        Cursor c = db.Query(db.GetFieldsString(), null, null, null);
        while (c.moveToNext()) {
            Config.put(c.getString(0), c.getString(1));
        }
        c.close();
        db.CloseDB();
        return Config;
    }

    /**
     * Inserts the key or updates its value. ExistsKey opens and closes the database itself before
     * this method opens it again for the update or insert. Returns true when Update reports a
     * positive row count or Insert a positive row id.
     */
    public boolean set(String Key, String Value) {
        boolean Result = false;
        long NoQuery = 0;
        if (ExistsKey(Key)) {
            db.OpenDB();
            ContentValues cv = new ContentValues();
            cv.put("GMValue", Value);
            String k = String.valueOf(Key);
            NoQuery = db.Update(cv, "GMKey=?", new String[]{k});
        } else {
            db.OpenDB();
            ContentValues cv = new ContentValues();
            cv.put("GMKey", Key);
            cv.put("GMValue", Value);
            NoQuery = db.Insert(cv);
        }
        db.CloseDB();
        if (NoQuery > 0) {
            Result = true;
        }
        return Result;
    }

    /**
     * Returns "" when the key is absent; if several rows match, the last one read wins. A null key
     * becomes the text "null" through String.valueOf.
     */
    public String get(String Key) {
        String value = "";
        db.OpenDB();
        // Quotes are doubled so the key stays a single SQL string literal
        String safeKey = String.valueOf(Key).replace("'", "''");
        Cursor cursor = db.Query("GMValue", String.format("GMKey='%s'", safeKey), null, "1");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        db.CloseDB();
        return value;
    }

    /**
     * Counts matching rows with a raw query, so duplicate keys still give true; the key gets the
     * same quote doubling as in get.
     */
    private boolean ExistsKey(String key) {
        db.OpenDB();
        boolean Result = false;
        String safeKey = String.valueOf(key).replace("'", "''");
        String sql = String.format("select COUNT(GMKey) from %s where GMKey = '%s'", TableName, safeKey);
        Cursor cursor = db.RawQuery(sql);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                Result = true;
            }
            cursor.close();
        }
        db.CloseDB();
        return Result;
    }
}
