package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of usage analytics entries, kept in analytics.json until a phone status report sends
 * them.
 */
class Analytics {

    /**
     * Adds {"type", "timestamp" (Unix seconds), "data"} to the end of the queue.
     */
    static synchronized void append(Context context, String type, JSONObject entry) {
        try {
            JSONArray queue = get(context);
            JSONObject item = new JSONObject();
            item.put("type", type);
            item.put("timestamp", new Date().getTime() / 1000);
            item.put("data", entry);
            queue.put(item);
            SytalinUtilities.writeEncryptedArray(context, "analytics.json", queue);
        } catch (Exception e) {
            Log.e("Analytics", e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * The queued entries, oldest first; an empty array when there are none.
     */
    static synchronized JSONArray get(Context context) {
        JSONArray queue = null;
        try {
            queue = SytalinUtilities.readDecryptedArray(context, "analytics.json");
        } catch (Exception e) {
            Log.e("Analytics", e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        return queue != null ? queue : new JSONArray();
    }

    /**
     * Drops the oldest amount entries: the ones a report has taken. Entries added since stay.
     */
    static synchronized void clearAmount(Context context, int amount) {
        JSONArray queue = get(context);
        JSONArray rest = new JSONArray();
        try {
            for (int i = amount; i < queue.length(); i++) {
                rest.put(queue.get(i));
            }
            SytalinUtilities.writeEncryptedArray(context, "analytics.json", rest);
        } catch (Exception e) {
            Log.e("Analytics", e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
    }
}
