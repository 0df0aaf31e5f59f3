/*
 * Holds the SDK's user-facing settings as public fields, loaded from and written back to the
 * Preferences store. The constructor reads every field from storage. fromJson starts from that
 * snapshot and overrides only the keys present in a JSON object, and save writes the editable
 * fields back. toJson and toString render the current fields, and enum settings are stored by
 * constant name and parsed back with valueOf.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Serializable {

    public String mPreferredLanguage;
    public TrackingMethod mTrackingMethod;
    public TranslationMethod mTranslationMethod;
    public IncidentMethod mIncidentMethod;
    public NotificationMethod mNotificationMethod;
    public boolean mServiceEnabled;
    public String mCustomerGroupId;
    /**
     * Holds the set in the form returned by SytalinUtilities.getCountryNames; save converts it
     * back with getRegionIdsForCountries before storing it.
     */
    public Set<String> mRegionsOfInterest;
    /**
     * This field and mAllowedTrackingMethods are read in the constructor and emitted by toJson,
     * but fromJson never sets them and save never writes them.
     */
    public Float mAnonymizeGridSize;
    public TrackingMethod[] mAllowedTrackingMethods;
    /**
     * Holds the stored preferred language, which comes from a different preference than the
     * requested language kept in mPreferredLanguage.
     */
    private String currentLanguage;

    /**
     * Fallback values: getTrackingMethod parses this name when the stored one cannot be read, and
     * getAllowedTrackingMethods returns defaultAllowedTrackingMethods when nothing usable is
     * stored.
     */
    static final String defaultTrackingMethod = TrackingMethod.PRECISE.name();
    static final String defaultTranslationMethod = TranslationMethod.NATIVE_ONLY.name();
    static final String defaultIncidentMethod = IncidentMethod.CURRENTCOUNTRY_AND_NEARBY.name();
    static final String defaultNotificationMethod = NotificationMethod.NEARBY.name();
    static final Boolean defaultServiceEnabled = true;
    static final Set<String> defaultRegionsOfInterest = null;
    static final TrackingMethod[] defaultAllowedTrackingMethods = new TrackingMethod[]{
            TrackingMethod.PRECISE, TrackingMethod.SUBREGION, TrackingMethod.CITY };

    Configuration(Context context) {
        // Init all fields with what's currently stored.
        mPreferredLanguage = getLanguage(context);
        currentLanguage = getCurrentLanguage(context);
        mTrackingMethod = getTrackingMethod(context);
        mTranslationMethod = getTranslationMethod(context);
        mIncidentMethod = getIncidentMethod(context);
        mNotificationMethod = getNotificationMethod(context);
        mServiceEnabled = isServiceEnabled(context);
        mCustomerGroupId = getCustomerGroupId(context);
        mRegionsOfInterest = SytalinUtilities.getCountryNames(context, getRegionsOfInterest(context));
        mAnonymizeGridSize = getAnonymizeGridSize(context);
        mAllowedTrackingMethods = getAllowedTrackingMethods(context);
    }

    /**
     * Loads the stored settings, then overrides and persists only the service flag and the
     * customer group id; the other fields keep their stored values and are not rewritten.
     */
    static Configuration createAndSave(Context context, Boolean isServiceEnabled, String customerGroupId) {
        final Configuration initialConfig = new Configuration(context);
        initialConfig.mServiceEnabled = isServiceEnabled;
        saveServiceEnabled(context, isServiceEnabled);
        initialConfig.mCustomerGroupId = customerGroupId;
        saveCustomerGroupId(context, customerGroupId);
        return initialConfig;
    }

    /**
     * Configuration is visible to the user in JSON format - create from this JSON
     *
     * @param jobj is the configuration in JSON format
     * @return the configuration
     */
    static Configuration fromJson(Context context, JSONObject jobj) {
        try {
            // Because parsing starts from the stored snapshot, any key missing from jobj keeps its
            // current saved value rather than a default.
            Configuration c = new Configuration(context);

            if (jobj.has("PreferredLanguage"))
                c.mPreferredLanguage = jobj.getString("PreferredLanguage");

            // Enum names must match exactly. An unknown name makes valueOf throw
            // IllegalArgumentException, which the catch below turns into a null result for the
            // whole object.
            if (jobj.has("TrackingMethod"))
                c.mTrackingMethod = TrackingMethod.valueOf(jobj.getString("TrackingMethod"));

            if (jobj.has("TranslationMethod"))
                c.mTranslationMethod = TranslationMethod.valueOf(jobj.getString("TranslationMethod"));

            if (jobj.has("IncidentMethod"))
                c.mIncidentMethod = IncidentMethod.valueOf(jobj.getString("IncidentMethod"));

            if (jobj.has("NotificationMethod"))
                c.mNotificationMethod = NotificationMethod.valueOf(jobj.getString("NotificationMethod"));

            // The value is read as text and compared with "true", so anything else, including
            // "TRUE", gives false.
            if (jobj.has("ServiceEnabled"))
                c.mServiceEnabled = jobj.getString("ServiceEnabled").equals("true");

            if (jobj.has("CustomerGroupId"))
                c.mCustomerGroupId = jobj.getString("CustomerGroupId");

            // Replaces the whole set with the given strings as they are, without the country-name
            // conversion the constructor applies; duplicates collapse in the HashSet.
            if (jobj.has("RegionsOfInterest")) {
                JSONArray jArray = jobj.getJSONArray("RegionsOfInterest");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++)
                    list.add(jArray.getString(i));
                c.mRegionsOfInterest = new HashSet<>(list);
            }
            return c;

        } catch (JSONException | IllegalArgumentException e) {
            // Any parse error returns null, so callers must check for null; nothing has been saved
            // at this point.
            if (Sytalin.loggingEnabled) {
                Log.e("Configuration", e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
            return null;
        }
    }

    private void saveIncidentMethod(Context context, IncidentMethod incidentMethod) {
        Preferences.setIncidentMethod(context, incidentMethod.name());
    }

    private void saveNotificationMethod(Context context, NotificationMethod notifyMethod) {
        Preferences.setNotificationMethod(context, notifyMethod.name());
    }

    private void saveTrackingMethod(Context context, TrackingMethod trackingMethod) {
        Preferences.setTrackingMethod(context, trackingMethod.name());
    }

    private void saveTranslationMethod(Context context, TranslationMethod translateMethod) {
        Preferences.setTranslationMethod(context, translateMethod.name());
    }

    static void saveCountry(Context context, String country) {
        Preferences.setIso3166Region(context, country);
    }

    private static void saveRegionsOfInterest(Context context, Set<String> regionIds) {
        Preferences.setRegionsOfInterest(context, regionIds);
    }

    private static void saveServiceEnabled(Context context, boolean value) {
        Preferences.setServiceEnabled(context, value);
    }

    static String getCurrentLanguage(Context context) {
        return Preferences.getPreferredLanguage(context);
    }

    private void saveLanguage(Context context, String language) {
        Preferences.setRequestedPreferredLanguage(context, language);
    }

    static String getLanguage(Context context) {
        return Preferences.getRequestedPreferredLanguage(context);
    }

    private static void saveCustomerGroupId(Context context, String customerGroupId) {
        Preferences.setCustomerGroupId(context, customerGroupId);
    }

    static TranslationMethod getTranslationMethod(Context context) {
        // There is no fallback here: an unrecognized stored name throws IllegalArgumentException,
        // which propagates out of the constructor.
        return Enum.valueOf(TranslationMethod.class, Preferences.getTranslationMethod(context));
    }

    static TrackingMethod getTrackingMethod(Context context) {
        try {
            String trackingMethod = Preferences.getTrackingMethod(context);
            // The stored name "REGION" has no constant of its own, so it is read as COUNTRY. Any
            // other failure, including an unknown name or a null value, falls back to PRECISE.
            if (trackingMethod.equals("REGION")) // Map "REGION" to COUNTRY
                trackingMethod = TrackingMethod.COUNTRY.name();
            return Enum.valueOf(TrackingMethod.class, trackingMethod);
        } catch (Exception e) {
            return Enum.valueOf(TrackingMethod.class, defaultTrackingMethod);
        }
    }

    static boolean isServiceEnabled(Context context) { return Preferences.isServiceEnabled(context); }

    static String getCustomerGroupId(Context context) {
        return Preferences.getCustomerGroupId(context);
    }

    static Set<String> getRegionsOfInterest(Context context) { return Preferences.getRegionsOfInterest(context); }

    static Float getAnonymizeGridSize(Context context) {
        return Preferences.getAnonymizeGridSize(context);
    }

    static TrackingMethod[] getAllowedTrackingMethods(Context context) {
        // The stored value is a JSON array of enum ordinals, e.g. "[2,4]" gives PRECISE and CITY.
        String allowedTrackingMethods = Preferences.getAllowedTrackingMethods(context);

        final List<TrackingMethod> allowedMethods = new ArrayList<>();

        if (allowedTrackingMethods.length() > 0) {
            try {
                final JSONArray jArr = new JSONArray(allowedTrackingMethods);
                for (int i = 0; i < jArr.length(); ++i) {
                    final int method = jArr.getInt(i);
                    // An ordinal with no matching constant, such as 7, is skipped silently rather
                    // than treated as an error.
                    for (TrackingMethod m : TrackingMethod.values()) {
                        if (m.ordinal() == method) {
                            allowedMethods.add(m);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Configuration", e.getMessage() + "\n" + Log.getStackTraceString(e));
                // A malformed array or a non-integer entry discards every entry and returns the
                // defaults.
                return defaultAllowedTrackingMethods;
            }
            // A stored "[]" passes the length check and yields an empty array, unlike an empty
            // string, which yields the defaults.
            return allowedMethods.toArray(new TrackingMethod[allowedMethods.size()]);
        }
        return defaultAllowedTrackingMethods;
    }

    private IncidentMethod getIncidentMethod(Context context) {
        return Enum.valueOf(IncidentMethod.class, Preferences.getIncidentMethod(context));
    }

    private NotificationMethod getNotificationMethod(Context context) {
        return Enum.valueOf(NotificationMethod.class, Preferences.getNotificationMethod(context));
    }

    /**
     * Save the configuration on the application's local preferences
     */
    void save(Context context) {
        // The grid size and the allowed tracking methods are not written. A null enum field would
        // throw from its name() call before the fields after it are saved.
        saveLanguage(context, mPreferredLanguage);
        saveTranslationMethod(context, mTranslationMethod);
        saveTrackingMethod(context, mTrackingMethod);
        saveIncidentMethod(context, mIncidentMethod);
        saveNotificationMethod(context, mNotificationMethod);
        saveServiceEnabled(context, mServiceEnabled);
        saveCustomerGroupId(context, mCustomerGroupId);
        saveRegionsOfInterest(context, SytalinUtilities.getRegionIdsForCountries(context, mRegionsOfInterest));
    }

    /**
     * Save as a JSON, e.g. so it can be shown to the user.
     */
    public JSONObject toJson() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("PreferredLanguage", mPreferredLanguage);
            jobj.put("TrackingMethod", mTrackingMethod.toString());
            jobj.put("TranslationMethod", mTranslationMethod.toString());
            jobj.put("IncidentMethod", mIncidentMethod.toString());
            jobj.put("NotificationMethod", mNotificationMethod.toString());
            jobj.put("ServiceEnabled", mServiceEnabled);
            jobj.put("CustomerGroupId", mCustomerGroupId);

            // Requires mRegionsOfInterest to be non-null: copying a null set throws
            // NullPointerException, which the catch below does not handle.
            ArrayList<String> roiList = new ArrayList<>(mRegionsOfInterest);
            jobj.put("RegionsOfInterest", new JSONArray(roiList));
            jobj.put("AnonymizeGridSize", mAnonymizeGridSize);

            List<String> allowedMethodsList = new ArrayList<>();
            if (mAllowedTrackingMethods != null)
                for (TrackingMethod trackingMethod : mAllowedTrackingMethods)
                    allowedMethodsList.add(trackingMethod.toString());
            jobj.put("AllowedTrackingMethods", new JSONArray(allowedMethodsList));

            return jobj;

        } catch (JSONException e) {
            if (Sytalin.loggingEnabled) {
                Log.e("Configuration", e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Sets and arrays are flattened into space-separated lists with a trailing space; a null
        // set or array prints as empty.
        String regionsOfInterest = "";
        if (mRegionsOfInterest != null) {
            for (String roi : mRegionsOfInterest)
                regionsOfInterest += roi + " ";
        }

        String allowedTrackingMethods = "";
        if (mAllowedTrackingMethods != null) {
            for (TrackingMethod trk: mAllowedTrackingMethods)
                allowedTrackingMethods += trk.toString() + " ";
        }

        return "Configuration [PreferredLanguage=" + mPreferredLanguage + ", TrackingMethod="
                + mTrackingMethod.toString() + ", TranslationMethod=" + mTranslationMethod.toString()
                + ", IncidentMethod=" + mIncidentMethod.toString() + ", NotificationMethod="
                + mNotificationMethod.toString() + ", ServiceEnabled="
                + mServiceEnabled + ", CustomerGroupId=" + mCustomerGroupId
                + ", RegionsOfInterest=" + regionsOfInterest + ", AnonymizeGridSize=" + mAnonymizeGridSize
                + ", AllowedTrackingMethods=" + allowedTrackingMethods + "]";
    }

    /**
     * Tracking method constants.
     */
    public enum TrackingMethod {
        /**
         * Stored preferences refer to these constants by name and, for the allowed-methods list,
         * by ordinal, so renaming or reordering them changes what stored values mean.
         */
        DISABLED, COUNTRY, PRECISE, SUBREGION, CITY
    }

    /**
     * Translation method constants
     */
    public enum TranslationMethod {
        NATIVE_ONLY, ALLOW_MACHINE
    }

    /**
     * Where to show incidents from.
     */
    public enum IncidentMethod {
        CURRENTCOUNTRY_AND_NEARBY, CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY, WORLD
    }

    /**
     * Notification method constants
     */
    public enum NotificationMethod {
        NEARBY, CURRENTCOUNTRY_AND_NEARBY, REGIONS_AND_NEARBY, CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY, WORLD
    }
}
