package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creator of an incident's source: its name, its icon, and whether the app shows its own
 * brand in its place.
 */
public class SourceCreator {
    private String id;
    private String name;
    private boolean brandable;
    private Bitmap icon;

    /**
     * The creators of sourcecreators.json by id. Null means not loaded yet; Server clears it when
     * a new file is written.
     */
    private static HashMap<String, SourceCreator> cache = null;

    SourceCreator(String id, String name, boolean brandable, Bitmap icon) {
        this.id = id;
        this.name = name;
        this.brandable = brandable;
        this.icon = icon;
    }

    static void clearCache() {
        cache = null;
    }

    /**
     * Parses every entry under "sourcecreators": "id" and "name" are needed, "brandable" and a
     * base64 "icon" are optional. A bad entry gives an empty array.
     */
    static SourceCreator[] parseSourceCreators(Context context, JSONObject json) {
        try {
            JSONArray creators = json.getJSONArray("sourcecreators");
            SourceCreator[] result = new SourceCreator[creators.length()];
            for (int i = 0; i < creators.length(); i++) {
                JSONObject creator = creators.getJSONObject(i);
                Bitmap icon = null;
                String encodedIcon = creator.optString("icon");
                if (encodedIcon.length() > 0) {
                    byte[] iconData = Base64.decode(encodedIcon.substring(encodedIcon.indexOf("base64,") + 7), Base64.DEFAULT);
                    icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                }
                result[i] = new SourceCreator(creator.getString("id"), creator.getString("name"), creator.optBoolean("brandable"), icon);
            }
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(SourceCreator.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            return new SourceCreator[0];
        }
    }

    /**
     * An id that is not in the stored list gives a creator with that id and no name.
     */
    static synchronized SourceCreator findById(Context context, String id) {
        if (cache == null) {
            HashMap<String, SourceCreator> creators = new HashMap<>();
            try {
                JSONObject json = SytalinUtilities.readDecryptedObject(context, "sourcecreators.json");
                if (json != null) {
                    for (SourceCreator creator : parseSourceCreators(context, json)) {
                        creators.put(creator.id, creator);
                    }
                }
            } catch (Exception e) {
                Log.e(SourceCreator.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
            cache = creators;
        }
        SourceCreator creator = cache.get(id);
        return creator != null ? creator : new SourceCreator(id, "", false, null);
    }

    public String getName() {
        return name;
    }

    public boolean getBrandable() {
        return brandable;
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "SourceCreator [Id=" + id + ", Name=" + name + ", Brandable=" + brandable + "]";
    }
}
