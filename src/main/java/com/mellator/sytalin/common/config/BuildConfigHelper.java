package com.mellator.sytalin.common.config;

import android.content.Context;

/** Reads the fields of the app's BuildConfig by name. */
public class BuildConfigHelper {

    /** The value of the BuildConfig field, or null when the build has no such field. */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static boolean getIsDebug(Context context) {
        return Boolean.TRUE.equals(getBuildConfigValue(context, "DEBUG"));
    }

    public static String getPackageName(Context context) {
        return (String) getBuildConfigValue(context, "APPLICATION_ID");
    }

    public static int getVersionCode(Context context) {
        Object versionCode = getBuildConfigValue(context, "VERSION_CODE");
        return versionCode != null ? (Integer) versionCode : 0;
    }
}
