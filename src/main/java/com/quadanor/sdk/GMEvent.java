/*
 * Caches per-event JSON downloaded from the config server in the Event table of the GMData
 * database. getEvent works on a background thread. It fetches the event's AddTime marker and
 * compares it with the stored one from getAddTime. When they differ, it downloads Data.json and
 * inserts or updates the row. It then reads the stored Data back and passes it to the listener.
 * The db handle is static and replaced by each constructor.
 */
package com.quadanor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class GMEvent {
    private static String TableName = "Event";
    private static GMSqliteBase db = null;
    private String mEventId = "";
    private Context mContext = null;
    private Listener mListener = null;

    public interface Listener {
        void Callback(String str);
    }

    /**
     * Declares the three columns and binds the shared handle to table Event in database GMData,
     * alongside the Config table.
     */
    public GMEvent(Context context) {
        this.mContext = context;
        ContentValues Fields = new ContentValues();
        Fields.put("EventId", "INTEGER");
        Fields.put("Data", "TEXT");
        Fields.put("AddTime", "INTEGER");
        db = new GMSqliteBase(this.mContext, "GMData", TableName, Fields);
    }

    public void getEvent(final String EventId, final Listener listener) {
        this.mEventId = EventId;
        this.mListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isupdate = false;
                String URL = "[ConfigUrl]/Event/[EventId]/AddTime.txt";
                URL = URL.replace("[ConfigUrl]", GMApp.getConfigURL()).replace("[EventId]", EventId);
                String AddTime = Comm.HTTPClient_GET(GMEvent.this.mContext, URL);
                // An empty or failed AddTime download ends the thread after a warning, and the
                // listener is never called.
                if (AddTime != null && !AddTime.equals("") && AddTime.length() > 0) {
                    // Quotes are doubled so the id stays a single SQL string literal
                    String safeEventId = String.valueOf(EventId).replace("'", "''");
                    String ClientAddTime = GMEvent.this.getAddTime(EventId);
                    // Any change in the marker text triggers a fresh download, not only a later
                    // time; for an event never stored, the stored value "" always differs.
                    if (!ClientAddTime.equals(AddTime)) {
                        isupdate = true;
                    }
                    if (isupdate) {
                        URL = "[ConfigUrl]/Event/[EventId]/Data.json";
                        URL = URL.replace("[ConfigUrl]", GMApp.getConfigURL()).replace("[EventId]", EventId);
                        String JsonString = Comm.HTTPClient_GET(GMEvent.this.mContext, URL);
                        Log.i("GMEvent", "GMLog_" + JsonString);
                        // A failed Data.json download leaves the old row in place, so the listener
                        // still gets the previously cached data, or "" for an event never stored.
                        if (JsonString != null && !JsonString.equals("") && JsonString.length() > 0) {
                            try {
                                ContentValues data = new ContentValues();
                                data.put("EventId", EventId);
                                data.put("Data", JsonString);
                                data.put("AddTime", AddTime);
                                // The existence check uses the quoted literal while Update binds
                                // EventId as a parameter; both select rows by the same EventId.
                                if (GMEvent.db.Exists(String.format("EventId='%s'", safeEventId))) {
                                    GMEvent.db.Update(data, "EventId=?", new String[]{EventId});
                                } else {
                                    GMEvent.db.Insert(data);
                                }
                            } catch (Exception ex) {
                                Log.e("GMEvent", "GMLog_ json error:" + ex.getMessage());
                            }
                        }
                    }
                    String Data = "";
                    GMEvent.db.OpenDB();
                    Cursor c = GMEvent.db.Query("Data", String.format("EventId='%s'", safeEventId), "", "1");
                    if (c != null) {
                        if (c.moveToFirst()) {
                            Data = c.getString(0);
                        }
                        c.close();
                    }
                    GMEvent.db.CloseDB();
                    // Called on this worker thread, not the UI thread, so a listener that touches
                    // views must post back to the UI thread itself.
                    listener.Callback(Data);
                    return;
                }
                Log.w("GMEvent", "GMLog_事件数据还没配置");
            }
        }).start();
    }

    /**
     * Returns "" when the event has no row, which getEvent then treats as out of date.
     */
    public String getAddTime(String EventId) {
        db.OpenDB();
        String AddTime = "";
        String safeEventId = String.valueOf(EventId).replace("'", "''");
        Cursor c = db.Query("AddTime", String.format("EventId='%s'", safeEventId), null, "1");
        if (c != null) {
            if (c.moveToFirst()) {
                AddTime = c.getString(0);
            }
            c.close();
        }
        db.CloseDB();
        return AddTime;
    }
}
