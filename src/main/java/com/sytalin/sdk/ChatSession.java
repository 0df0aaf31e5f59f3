/*
 * Holds one chat entry parsed from a server JSON array: its access key, name, URL and optional
 * last-update time. fromJsonArray walks the array and calls fromJson for each element, and the
 * getters expose the parsed fields read-only.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSession {

    private String accessKey;
    private String chatName;
    private Date lastUpdate;
    private URL url;

    ChatSession(String Accesskey, String Name, Date LastUpdate, URL Url) {
        accessKey = Accesskey;
        chatName = Name;
        lastUpdate = LastUpdate;
        url = Url;
    }

    private static ChatSession fromJson(JSONObject json) throws Exception {
        try {
            String Accesskey = json.getString("accesskey");
            String Name = json.getString("chatname");
            URL Url = new URL(json.getString("url"));

            Date LastUpdate = null;
            // lastupdate is optional; a missing key or a JSON null leaves the date null, which
            // toString prints as "null".
            if (json.has("lastupdate") && !json.isNull("lastupdate")) {

                String lastUpdateAsString = json.getString("lastupdate");

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
                // The timestamp carries six fractional digits. The regex keeps the first three and
                // drops the next three, so ".123456+0000" becomes ".123+0000" before parsing. A
                // parse failure or a malformed URL is not caught here and propagates to the
                // caller.
                LastUpdate = df.parse(lastUpdateAsString.replaceFirst("(\\.\\d{3})\\d{3}", "$1"));
            }

            return new ChatSession(Accesskey, Name, LastUpdate, Url);
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("ChatSession", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception(e.getMessage(), e.getCause());
        }
    }

    static ChatSession[] fromJsonArray(JSONArray json) throws Exception {
        try {
            final List<ChatSession> chats = new ArrayList<>();
            for (int i = 0; i < json.length(); ++i) {
                chats.add(fromJson(json.getJSONObject(i)));
            }
            return chats.toArray(new ChatSession[chats.size()]);
        } catch (Exception e) {
            Log.e("ChatSession", e.getMessage() + "\n" + Log.getStackTraceString(e));
            return new ChatSession[0];
        }
    }

    public String getAccesskey() {
        return accessKey;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return chatName;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        String dateString = (lastUpdate != null) ? lastUpdate.toString() : "null";
        return "ChatSession [Accesskey=" + accessKey + ", Name=" + chatName + ", LastUpdate="
                + dateString + ", Url=" + url + "]";
    }
}
