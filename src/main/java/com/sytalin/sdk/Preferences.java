/*
 * Stores the SDK's settings, credentials, feed-cache markers and device identity in one private
 * SharedPreferences file, with a static getter and setter per key and a few derived lookups. Every
 * accessor goes through getPreferences, which opens the file once per process, keeps it in a
 * static field and then runs upgradeVersion to bring stored data to schema version 4. Each cached
 * feed is tracked by an MD5 and a timestamp. The setters for regions, language and incident method
 * wipe those markers, and the matching data files, only when the value actually changes.
 * clearPreferences empties the file and drops the cached handle, so the next access reopens it and
 * reruns the upgrade.
 */
package com.sytalin.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Callers pass any Context, which is used to open the file on first
 * access and for the permission check, telephony lookup and data-file lookups.
 */
class Preferences {

    /**
     * Shared handle to the preferences file for the whole process. It is null until the first
     * getPreferences call and becomes null again after clearPreferences.
     */
    private static SharedPreferences prefs = null;

    /**
     * Returns a mutable set the caller may change freely, because the set handed back by
     * getStringSet, including the default passed into it, must not be modified in place.
     */
    static Set<String> getRegionsOfInterest(Context context) {
        Set<String> regionsOfInterest = getPreferences(context).getStringSet("regionsOfInterest", Configuration.defaultRegionsOfInterest);

        // This is a reference comparison, not equals. It detects that nothing is stored and
        // getStringSet returned the default object itself. In that case an empty set is returned,
        // whatever Configuration.defaultRegionsOfInterest contains.
        if (regionsOfInterest == Configuration.defaultRegionsOfInterest) {
            // Hand out a fresh set instead of the shared default instance.
            regionsOfInterest = new HashSet<>();
        } else {
            // The stored set is copied, so edits by the caller never reach the preference's own
            // set instance.
            regionsOfInterest = new HashSet<>(regionsOfInterest);
        }

        return regionsOfInterest;
    }

    static void setRegionsOfInterest(Context context, Set<String> regionsOfInterest) {
        // Set.equals compares contents, so passing the same regions in another order or another
        // Set type leaves the incident cache intact. Only a real change empties it.
        if (!regionsOfInterest.equals(getRegionsOfInterest(context))) {
            // Invalidate cached data
            clearIncidentCache(context);
        }
        // The write comes after the clearing, so the comparison above still saw the old regions.
        // apply() persists in the background but updates the in-memory values at once, so a
        // following getRegionsOfInterest sees the new set.
        getPreferences(context).edit().putStringSet("regionsOfInterest", regionsOfInterest).apply();
    }

    static Float getAnonymizeGridSize(Context context) {
        // Returns 20000 when nothing has been stored.
        return getPreferences(context).getFloat("anonymizeGridSize", 20000.0f);
    }

    static void setAnonymizeGridSize(Context context, float gridSize) {
        getPreferences(context).edit().putFloat("anonymizeGridSize", gridSize).apply();
    }

    static boolean isTrackingOnRegionChange(Context context) {
        return getPreferences(context).getBoolean("trackingOnRegionChange", false);
    }

    static void setTrackingOnRegionChange(Context context, boolean trackingOnRegionChange) {
        getPreferences(context).edit().putBoolean("trackingOnRegionChange", trackingOnRegionChange).apply();
    }

    static void setSmsOnRegionChange(Context context, boolean smsOnRegionChange) {
        getPreferences(context).edit().putBoolean("smsOnRegionChange", smsOnRegionChange).apply();
    }

    static void setPreferredLanguage(Context context, String preferredLanguage) {
        // The comparison uses the effective value, so setting "en" on a fresh install, where the
        // default is already "en", clears nothing. A change such as "en" to "sv" empties the
        // incident, general content, POI and threat type caches, so each starts from nothing on
        // its next fetch. A null argument throws NullPointerException at equals.
        if (!preferredLanguage.equals(getPreferredLanguage(context))) {
            // Invalidate cached data
            clearIncidentCache(context);
            clearGeneralContentCache(context);
            clearPoiCache(context);
            clearThreatTypesCache(context);
        }
        // Stored only after the clearing, so the check above compared against the previous
        // language.
        getPreferences(context).edit().putString("PreferredLanguage", preferredLanguage).apply();
    }

    static String getPreferredLanguage(Context context) {
        return getPreferences(context).getString("PreferredLanguage", "en");
    }

    static void setRequestedPreferredLanguage(Context context, String preferredLanguage) {
        getPreferences(context).edit().putString("RequestedPreferredLanguage", preferredLanguage).apply();
    }

    static String getRequestedPreferredLanguage(Context context) {
        // Falls back to the current preferred language. Until a request is recorded this equals
        // getPreferredLanguage, which is "en" when nothing is stored.
        return getPreferences(context).getString("RequestedPreferredLanguage", getPreferredLanguage(context));
    }

    static void setTranslationMethod(Context context, String translationMethod) {
        getPreferences(context).edit().putString("TranslationMethod", translationMethod).apply();
    }

    static String getTranslationMethod(Context context) {
        // When nothing is stored, the value comes from Configuration. The tracking, incident and
        // notification method getters behave the same way.
        return getPreferences(context).getString("TranslationMethod", Configuration.defaultTranslationMethod);
    }

    static void setTrackingMethod(Context context, String trackingMethod) {
        getPreferences(context).edit().putString("TrackingMethod", trackingMethod).apply();
    }

    static String getTrackingMethod(Context context) {
        return getPreferences(context).getString("TrackingMethod", Configuration.defaultTrackingMethod);
    }

    static void setIncidentMethod(Context context, String incidentMethod) {
        // Only a change of method empties the incident cache. Because the comparison uses the
        // effective value, passing the Configuration default on a fresh install counts as no
        // change and keeps the cache.
        if (!incidentMethod.equals(getIncidentMethod(context))) {
            // Invalidate cached data
            clearIncidentCache(context);
        }
        getPreferences(context).edit().putString("IncidentMethod", incidentMethod).apply();
    }

    static String getIncidentMethod(Context context) {
        return getPreferences(context).getString("IncidentMethod", Configuration.defaultIncidentMethod);
    }

    static void setNotificationMethod(Context context, String notificationMethod) {
        getPreferences(context).edit().putString("NotificationMethod", notificationMethod).apply();
    }

    static String getNotificationMethod(Context context) {
        return getPreferences(context).getString("NotificationMethod", Configuration.defaultNotificationMethod);
    }

    static void setAllowedTrackingMethods(Context context, String trackingMethods) {
        getPreferences(context).edit().putString("allowedTrackingMethods", trackingMethods).apply();
    }

    static String getAllowedTrackingMethods(Context context) {
        // Empty string when nothing is stored. upgradeVersion also removes this key when moving
        // from version 3, which returns callers to this empty default.
        return getPreferences(context).getString("allowedTrackingMethods", "");
    }

    static void setServiceEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("ServiceEnabled", enabled).apply();
    }

    static boolean isServiceEnabled(Context context) {
        return getPreferences(context).getBoolean("ServiceEnabled", Configuration.defaultServiceEnabled);
    }

    static void setAllowWorldIncidentFeed(Context context, boolean allowWorldIncidentFeed) {
        getPreferences(context).edit().putBoolean("allowWorldIncidentFeed", allowWorldIncidentFeed).apply();
    }

    static boolean isAllowWorldIncidentFeed(Context context) {
        return getPreferences(context).getBoolean("allowWorldIncidentFeed", false);
    }

    /**
     * Builds the device ID once and stores it. Later calls return the stored value until
     * setDeviceId or clearPreferences replaces or removes it.
     */
    static String getDeviceId(Context context) {
        String deviceId = getPreferences(context).getString("deviceid", "");
        if (deviceId.isEmpty()) {
            String deviceImei = "";
            // The telephony identifier is only queried when READ_PHONE_STATE is granted; otherwise
            // deviceImei stays empty.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Any exception from the telephony lookup is swallowed and leaves deviceImei
                // empty.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceImei = telephonyManager.getDeviceId();
                } catch(Exception e ) {
                }
            }
            String systemImei = null;
            // android.os.SystemProperties is reached by reflection. get(String) is a static
            // method, so the receiver passed to invoke is ignored, and the call returns the named
            // property's value. Any failure is logged and leaves systemImei null.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                systemImei = (String)get.invoke(c, "persist.service.ext.imei");
            } catch (Exception e) {
                // Could not get from system
                e.printStackTrace();
            }

            // The system property wins whenever it is non-empty. Otherwise the telephony value,
            // possibly empty, is used.
            String imei = deviceImei;
            if (systemImei != null && systemImei.length() > 0) {
                imei = systemImei;
            }

            // The format is "SDK-", then the stored deviceidTime, then "_", then the identifier.
            // For example, a stored time of 12345 and no identifier gives "SDK-12345_". If
            // setDeviceIdTime was never called, the time part is 0 and the ID starts with
            // "SDK-0_".
            deviceId = "SDK-" + Long.toString(getDeviceIdTime(context)) + "_" + imei;
            // Persisting the ID keeps it stable across later calls and restarts, even if the time
            // or identifier parts would differ when read again.
            getPreferences(context).edit().putString("deviceid", deviceId).apply();
        }
        return deviceId;
    }

    static void setDeviceId(Context context, String deviceid) {
        // Overwrites the generated ID. Storing an empty string makes the next getDeviceId build a
        // fresh one.
        getPreferences(context).edit().putString("deviceid", deviceid).apply();
    }

    static void setDeviceIdTime(Context context, long time) {
        // getDeviceId reads this value only when it builds a new ID, so it takes effect only if
        // set before that happens.
        getPreferences(context).edit().putLong("deviceidTime", time).apply();
    }

    static long getDeviceIdTime(Context context) {
        return getPreferences(context).getLong("deviceidTime", 0);
    }

    static void setRegistrationId(Context context, String registrationid) {
        getPreferences(context).edit().putString("registrationid", registrationid).apply();
    }

    static String getRegistrationId(Context context) {
        return getPreferences(context).getString("registrationid", "");
    }

    static void setRegistered(Context context, boolean registered) {
        getPreferences(context).edit().putBoolean("registered", registered).apply();
    }

    static boolean isRegistered(Context context) {
        // upgradeVersion also consults this flag at version 1, so it decides whether the schema
        // upgrade can proceed.
        return getPreferences(context).getBoolean("registered", false);
    }

    static boolean isVersionAboveOne(Context context) {
        // A registered install seen at version 1 never advances past it in upgradeVersion, so this
        // stays false for such an install.
        return getVersion(context) > 1;
    }

    static void setValidated(Context context, boolean validated) {
        getPreferences(context).edit().putBoolean("validated", validated).apply();
    }

    static boolean isValidated(Context context) {
        return getPreferences(context).getBoolean("validated", false);
    }

    static void setAdmin(Context context, boolean admin) {
        getPreferences(context).edit().putBoolean("isAdmin", admin).apply();
    }

    static boolean isAdmin(Context context) {
        return getPreferences(context).getBoolean("isAdmin", false);
    }

    static void setSubscribed(Context context, boolean subscribed) {
        getPreferences(context).edit().putBoolean("subscribed", subscribed).apply();
    }

    static boolean isSubscribed(Context context) {
        return getPreferences(context).getBoolean("subscribed", false);
    }

    static String getApiPassword(Context context) {
        return getPreferences(context).getString("apiPassword", "");
    }

    static void setApiPassword(Context context, String apiPassword) {
        getPreferences(context).edit().putString("apiPassword", apiPassword).apply();
    }

    static String getPassword(Context context) {
        return getPreferences(context).getString("password", "");
    }

    static void setPassword(Context context, String password) {
        getPreferences(context).edit().putString("password", password).apply();
    }

    static String getSmsPassword(Context context) {
        return getPreferences(context).getString("smsPassword", "");
    }

    static void setSmsPassword(Context context, String smsPassword) {
        getPreferences(context).edit().putString("smsPassword", smsPassword).apply();
    }

    static String getPasswordHashSeed(Context context) {
        return getPreferences(context).getString("passwordHashSeed", "");
    }

    static void setPasswordHashSeed(Context context, String passwordHashSeed) {
        getPreferences(context).edit().putString("passwordHashSeed", passwordHashSeed).apply();
    }

    static void setCustomerGroupId(Context context, String customerGroupId) {
        getPreferences(context).edit().putString("CustomerGroupId", customerGroupId).apply();
    }

    static String getCustomerGroupId(Context context) {
        return getPreferences(context).getString("CustomerGroupId", "");
    }

    /**
     * Each language gets its own MD5 and time key, for example "availableRegionsMD5_en" and
     * "availableRegionsTime_en".
     */
    static void setAvailableRegionsMd5(Context context, String languageId, String md5) {
        getPreferences(context).edit().putString("availableRegionsMD5_" + languageId, md5).apply();
    }

    static String getAvailableRegionsMd5(Context context, String languageId) {
        return getPreferences(context).getString("availableRegionsMD5_" + languageId, "");
    }

    static void setAvailableRegionsTime(Context context, String languageId, long time) {
        getPreferences(context).edit().putLong("availableRegionsTime_" + languageId, time).apply();
    }

    static long getAvailableRegionsTime(Context context, String languageId) {
        return getPreferences(context).getLong("availableRegionsTime_" + languageId, 0);
    }

    static void setAvailableLanguagesMd5(Context context, String md5) {
        getPreferences(context).edit().putString("availableLanguagesMD5", md5).apply();
    }

    static String getAvailableLanguagesMd5(Context context) {
        return getPreferences(context).getString("availableLanguagesMD5", "");
    }

    static void setAvailableLanguagesTime(Context context, long time) {
        getPreferences(context).edit().putLong("availableLanguagesTime", time).apply();
    }

    static long getAvailableLanguagesTime(Context context) {
        return getPreferences(context).getLong("availableLanguagesTime", 0);
    }

    static void setAvailableCurrenciesMd5(Context context, String languageId, String md5) {
        // Currencies, like regions and nationalities, keep one MD5 and one time per languageId,
        // e.g. "availableCurrenciesMD5_en".
        getPreferences(context).edit().putString("availableCurrenciesMD5_" + languageId, md5).apply();
    }

    static String getAvailableCurrenciesMd5(Context context, String languageId) {
        return getPreferences(context).getString("availableCurrenciesMD5_" + languageId, "");
    }

    static void setAvailableCurrenciesTime(Context context, String languageId, long time) {
        getPreferences(context).edit().putLong("availableCurrenciesTime_" + languageId, time).apply();
    }

    static long getAvailableCurrenciesTime(Context context, String languageId) {
        return getPreferences(context).getLong("availableCurrenciesTime_" + languageId, 0);
    }

    static void setAvailableCustomerGroupsMd5(Context context, String md5) {
        getPreferences(context).edit().putString("availableCustomerGroupsMD5", md5).apply();
    }

    static String getAvailableCustomerGroupsMd5(Context context) {
        return getPreferences(context).getString("availableCustomerGroupsMD5", "");
    }

    static void setAvailableCustomerGroupsTime(Context context, long time) {
        getPreferences(context).edit().putLong("availableCustomerGroupsTime", time).apply();
    }

    static long getAvailableCustomerGroupsTime(Context context) {
        return getPreferences(context).getLong("availableCustomerGroupsTime", 0);
    }

    static void setAvailableAgreementsMd5(Context context, String md5) {
        getPreferences(context).edit().putString("availableAgreementsMD5", md5).apply();
    }

    static String getAvailableAgreementsMd5(Context context) {
        return getPreferences(context).getString("availableAgreementsMD5", "");
    }

    static void setAvailableAgreementsTime(Context context, long time) {
        getPreferences(context).edit().putLong("availableAgreementsTime", time).apply();
    }

    static long getAvailableAgreementsTime(Context context) {
        return getPreferences(context).getLong("availableAgreementsTime", 0);
    }

    static void setAvailableLocalNewsTime(Context context, long time, String mcc) {
        // The mobile country code sits between prefix and suffix, so mcc "240" is stored under
        // "availableLocalNews_240_Time". A null mcc gives "availableLocalNews_null_Time".
        getPreferences(context).edit().putLong("availableLocalNews_" + mcc + "_Time", time).apply();
    }

    static long getAvailableLocalNewsTime(Context context, String mcc) {
        return getPreferences(context).getLong("availableLocalNews_" + mcc + "_Time", 0);
    }

    static void setAllFlagsMd5(Context context, String md5) {
        getPreferences(context).edit().putString("allFlagsMD5", md5).apply();
    }

    static String getAllFlagsMd5(Context context) {
        return getPreferences(context).getString("allFlagsMD5", "");
    }

    static void setAllNationalitiesMd5(Context context, String languageId, String md5) {
        // The setter and getter must use the same key text. Altering either one leaves values
        // already stored on the device unreachable.
        getPreferences(context).edit().putString("allNationaitiesMD5_" + languageId, md5).apply();
    }

    static String getAllNationalitiesMd5(Context context, String languageId) {
        return getPreferences(context).getString("allNationaitiesMD5_" + languageId, "");
    }

    static void setAllNationalitiesTime(Context context, String languageId, long time) {
        getPreferences(context).edit().putLong("allNationaitiesTime_" + languageId, time).apply();
    }

    static long getAllNationalitiesTime(Context context, String languageId) {
        return getPreferences(context).getLong("allNationaitiesTime_" + languageId, 0);
    }

    static void setWelcomePageMd5(Context context, String md5) {
        getPreferences(context).edit().putString("welcomePageMD5", md5).apply();
    }

    static String getWelcomePageMd5(Context context) {
        return getPreferences(context).getString("welcomePageMD5", "");
    }

    static void setWelcomePageTime(Context context, long time) {
        getPreferences(context).edit().putLong("welcomePageTime", time).apply();
    }

    static long getWelcomePageTime(Context context) {
        return getPreferences(context).getLong("welcomePageTime", 0);
    }

    static void setAnalysisFeedMd5(Context context, String md5) {
        getPreferences(context).edit().putString("analysisFeedMD5", md5).apply();
    }

    static String getAnalysisFeedMd5(Context context) {
        return getPreferences(context).getString("analysisFeedMD5", "");
    }

    static void setAnalysisFeedTime(Context context, long time) {
        getPreferences(context).edit().putLong("analysisFeedTime", time).apply();
    }

    static long getAnalysisFeedTime(Context context) {
        return getPreferences(context).getLong("analysisFeedTime", 0);
    }

    static void setTravelBookingTime(Context context, long time) {
        getPreferences(context).edit().putLong("TravelBookingTime", time).apply();
    }

    static long getTravelBookingTime(Context context) {
        return getPreferences(context).getLong("TravelBookingTime", 0);
    }

    static void setSmsGateways(Context context, String smsGateways) {
        // Takes the raw JSON text. It is parsed only when getSmsGateway runs, so malformed text is
        // stored without complaint.
        getPreferences(context).edit().putString("smsGateways", smsGateways).apply();
    }

    static String getSmsGateway(Context context, String mcc) {
        try {
            // Expects an object such as {"mcc":{"240":"gwA"},"default":"gwB"}. Here mcc "240"
            // yields "gwA", while a null, empty or unlisted code yields "gwB". The stored text is
            // parsed again on every call.
            JSONObject smsGatewaysJson = new JSONObject(getPreferences(context).getString("smsGateways", "{}"));
            // getJSONObject throws when "mcc" is absent. So with nothing stored (the "{}"
            // default), or with no "mcc" object, the method returns "" even if a "default" entry
            // exists.
            JSONObject mccGateways = smsGatewaysJson.getJSONObject("mcc");
            if (mcc != null && !mcc.isEmpty() && mccGateways.has(mcc)) {
                return mccGateways.getString(mcc);
            } else {
                // This also throws, and so returns "", when the stored object has no "default"
                // entry.
                return smsGatewaysJson.getString("default");
            }
        } catch (JSONException e) {
            Log.e("Preferences", "No SMS gateways.");
            return "";
        }
    }

    static void setEmergencyButtons(Context context, String emergencyButtons) {
        getPreferences(context).edit().putString("emergencyButtons", emergencyButtons).apply();
    }

    static String getEmergencyButtons(Context context) {
        // Returns the text of an empty JSON array when nothing is stored.
        return getPreferences(context).getString("emergencyButtons", "[]");
    }

    static void setEmergencyStatusMd5(Context context, String md5) {
        getPreferences(context).edit().putString("emergencyStatusMD5", md5).apply();
    }

    static String getEmergencyStatusMd5(Context context) {
        return getPreferences(context).getString("emergencyStatusMD5", "");
    }

    static void setEmergencyStatusCount(Context context, int emergencyStatusCount) {
        getPreferences(context).edit().putInt("emergencyStatusCount", emergencyStatusCount).apply();
    }

    static int getEmergencyStatusCount(Context context, int defaultValue) {
        // The caller chooses the fallback, so passing a value such as -1 tells a missing count
        // apart from a stored zero.
        return getPreferences(context).getInt("emergencyStatusCount", defaultValue);
    }

    static void setEmergencyStatusTime(Context context, long time) {
        getPreferences(context).edit().putLong("emergencyStatusTime", time).apply();
    }

    static long getEmergencyStatusTime(Context context) {
        return getPreferences(context).getLong("emergencyStatusTime", 0);
    }

    static void setEmergencyModeTime(Context context, long time) {
        getPreferences(context).edit().putLong("emergencyModeTime", time).apply();
    }

    static long getEmergencyModeTime(Context context) {
        return getPreferences(context).getLong("emergencyModeTime", 0);
    }

    static void setChatSessionsMd5(Context context, String chatSessionsMd5) {
        getPreferences(context).edit().putString("chatSessionsMD5", chatSessionsMd5).apply();
    }

    static String getChatSessionsMd5(Context context) {
        return getPreferences(context).getString("chatSessionsMD5", "");
    }

    static void setChatSessionsTime(Context context, long time) {
        getPreferences(context).edit().putLong("chatSessionsTime", time).apply();
    }

    static long getChatSessionsTime(Context context) {
        return getPreferences(context).getLong("chatSessionsTime", 0);
    }

    static void setIso3166Country(Context context, String iso3166Country) {
        getPreferences(context).edit().putString("ISO3166_1", iso3166Country).apply();
    }

    static String getIso3166Country(Context context) {
        return getPreferences(context).getString("ISO3166_1", "");
    }

    static void setIso3166Region(Context context, String iso3166Region) {
        getPreferences(context).edit().putString("ISO3166_2", iso3166Region).apply();
    }

    static String getIso3166Region(Context context) {
        return getPreferences(context).getString("ISO3166_2", "");
    }

    static void setSim(Context context, String sim) {
        getPreferences(context).edit().putString("sim", sim).apply();
    }

    static String getSim(Context context) {
        // After the version 2 upgrade step removes "sim", this returns the placeholder until
        // setSim is called again.
        return getPreferences(context).getString("sim", "SIM-UNKNOWN");
    }

    static void setValidatedSim(Context context, String validatedSim) {
        getPreferences(context).edit().putString("validatedSim", validatedSim).apply();
    }

    static String getValidatedSim(Context context) {
        return getPreferences(context).getString("validatedSim", "VALIDATED-SIM-UNKNOWN");
    }

    static void setIncidentFeedMd5(Context context, String md5) {
        getPreferences(context).edit().putString("IncidentFeedMd5", md5).apply();
    }

    static String getIncidentFeedMd5(Context context) {
        return getPreferences(context).getString("IncidentFeedMd5", "");
    }

    static void setIncidentFeedTime(Context context, long time) {
        getPreferences(context).edit().putLong("IncidentFeedTime", time).apply();
    }

    static long getIncidentFeedTime(Context context) {
        return getPreferences(context).getLong("IncidentFeedTime", 0);
    }

    static void setIncidentWorldFeedMd5(Context context, String md5) {
        getPreferences(context).edit().putString("IncidentWorldFeedMd5", md5).apply();
    }

    static String getIncidentWorldFeedMd5(Context context) {
        return getPreferences(context).getString("IncidentWorldFeedMd5", "");
    }

    static void setIncidentWorldFeedTime(Context context, long time) {
        getPreferences(context).edit().putLong("IncidentWorldFeedTime", time).apply();
    }

    static long getIncidentWorldFeedTime(Context context) {
        return getPreferences(context).getLong("IncidentWorldFeedTime", 0);
    }

    static void setReceiverKey(Context context, String receiverKey) {
        getPreferences(context).edit().putString("receiverkey", receiverKey).apply();
    }

    static String getReceiverKey(Context context) {
        return getPreferences(context).getString("receiverkey", "");
    }

    static void setHostName(Context context, String hostName) {
        getPreferences(context).edit().putString("hostName", hostName).apply();
    }

    static JSONObject getHostNameJson(Context context) {
        // Always returns an object. Nothing stored parses "{}" into an empty object, and
        // unparseable text is logged and yields the empty object created here.
        JSONObject hostNames = new JSONObject();
        try {
            hostNames = new JSONObject(getPreferences(context).getString("hostName", "{}"));
        } catch (JSONException e) {
            Log.e("Preferences", "hostname.");
        }
        return hostNames;
    }

    static void setAllSettingsMd5(Context context, String md5) {
        getPreferences(context).edit().putString("allSettingsMD5", md5).apply();
    }

    static String getAllSettingsMd5(Context context) {
        return getPreferences(context).getString("allSettingsMD5", "");
    }

    static void setLocation(Context context, Location location) {
        // All four values go into one editor and are applied together, so readers don't mix fields
        // from two different fixes. Each is stored as its String.valueOf text, e.g. latitude 59.33
        // becomes "59.33". The timestamp is written separately. A null location throws
        // NullPointerException.
        getPreferences(context).edit()
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putString("longitude", String.valueOf(location.getLongitude()))
                .putString("accuracy", String.valueOf(location.getAccuracy()))
                .putString("altitude", String.valueOf(location.getAltitude()))
                .apply();
    }

    static void setLocationTimeStamp(Context context, long time) {
        getPreferences(context).edit().putLong("locationTimeStamp", time).apply();
    }

    static String getLatitude(Context context) {
        // Returns the stored text, or "" if no location was saved. The same holds for longitude,
        // accuracy and altitude.
        return getPreferences(context).getString("latitude", "");
    }

    static String getLongitude(Context context) {
        return getPreferences(context).getString("longitude", "");
    }

    static String getAccuracy(Context context) {
        return getPreferences(context).getString("accuracy", "");
    }

    static String getAltitude(Context context) {
        return getPreferences(context).getString("altitude", "");
    }

    static long getLocationTimeStamp(Context context) {
        return getPreferences(context).getLong("locationTimeStamp", 0);
    }

    static String getWakeupReason(Context context) {
        return getPreferences(context).getString("wakeupReason", "");
    }

    static void setWakeupReason(Context context, String reason) {
        getPreferences(context).edit().putString("wakeupReason", reason).apply();
    }

    static long getBackgroundIntentTime(Context context) {
        return getPreferences(context).getLong("backgroundIntentTime", 0);
    }

    static void setBackgroundIntentTime(Context context, long time) {
        getPreferences(context).edit().putLong("backgroundIntentTime", time).apply();
    }

    static long getNamedTime(Context context, String name) {
        // The key is name + "Time", so it shares storage with the dedicated accessors. For
        // example, name "IncidentFeed" reads the same value as getIncidentFeedTime, and
        // "welcomePage" the same as getWelcomePageTime.
        return getPreferences(context).getLong(name + "Time", 0);
    }

    static void setNamedTime(Context context, String name, long time) {
        getPreferences(context).edit().putLong(name + "Time", time).apply();
    }

    static boolean isMigrationInProgress(Context context) {
        return getPreferences(context).getBoolean("migrationInProgress", false);
    }

    static void setMigrationInProgress(Context context, boolean inProgress) {
        getPreferences(context).edit().putBoolean("migrationInProgress", inProgress).apply();
    }

    static void setPoiFeedMd5(Context context, String poiType, String md5) {
        // One MD5 and time pair per poiType, e.g. "PoiFeedMd5_hospitals". clearPoiCache removes
        // them by prefix, so no list of types is needed to invalidate them all.
        getPreferences(context).edit().putString("PoiFeedMd5_" + poiType, md5).apply();
    }

    static String getPoiFeedMd5(Context context, String poiType) {
        return getPreferences(context).getString("PoiFeedMd5_" + poiType, "");
    }

    static void setPoiFeedTime(Context context, String poiType, long time) {
        getPreferences(context).edit().putLong("PoiFeedTime_" + poiType, time).apply();
    }

    static long getPoiFeedTime(Context context, String poiType) {
        return getPreferences(context).getLong("PoiFeedTime_" + poiType, 0);
    }

    static void setGeneralContentMd5(Context context, String generalcontentMD5) {
        getPreferences(context).edit().putString("generalcontentMD5", generalcontentMD5).apply();
    }

    static String getGeneralContentMd5(Context context) {
        return getPreferences(context).getString("generalcontentMD5", "");
    }

    static void setGeneralContentTime(Context context, long generalcontentTime) {
        getPreferences(context).edit().putLong("generalcontentTime", generalcontentTime).apply();
    }

    static long getGeneralContentTime(Context context) {
        return getPreferences(context).getLong("generalcontentTime", 0);
    }

    static void setThreatTypesMd5(Context context, String threattypesMD5) {
        getPreferences(context).edit().putString("threattypesMD5", threattypesMD5).apply();
    }

    static String getThreatTypesMd5(Context context) {
        return getPreferences(context).getString("threattypesMD5", "");
    }

    static void setThreatTypesTime(Context context, long threattypesTime) {
        getPreferences(context).edit().putLong("threattypesTime", threattypesTime).apply();
    }

    static long getThreatTypesTime(Context context) {
        return getPreferences(context).getLong("threattypesTime", 0);
    }

    static void setSourceCreatorsMd5(Context context, String sourcecreatorsMD5) {
        getPreferences(context).edit().putString("sourcecreatorsMD5", sourcecreatorsMD5).apply();
    }

    static String getSourceCreatorsMd5(Context context) {
        return getPreferences(context).getString("sourcecreatorsMD5", "");
    }

    static void setSourceCreatorsTime(Context context, long sourcecreatorsTime) {
        getPreferences(context).edit().putLong("sourcecreatorsTime", sourcecreatorsTime).apply();
    }

    static long getSourceCreatorsTime(Context context) {
        return getPreferences(context).getLong("sourcecreatorsTime", 0);
    }

    static void setWeeklySettings(Context context, long weeklySettings) {
        getPreferences(context).edit().putLong("weeklySettings", weeklySettings).apply();
    }

    static long getWeeklySettings(Context context) {
        return getPreferences(context).getLong("weeklySettings", 0);
    }

    static void setPhoneStatusError(Context context, String phoneStatusError) {
        getPreferences(context).edit().putString("phoneStatusError", phoneStatusError).apply();
    }

    static String getPhoneStatusError(Context context) {
        return getPreferences(context).getString("phoneStatusError", "");
    }

    static void setSupportEmail(Context context, String supportEmail) {
        getPreferences(context).edit().putString("supportEmail", supportEmail).apply();
    }

    static String getSupportEmail(Context context) {
        return getPreferences(context).getString("supportEmail", "");
    }

    static void clearPreferences(Context context) {
        // commit() writes synchronously, so the file is empty on disk when this returns. Nulling
        // prefs makes the next access reopen the file and run upgradeVersion. With the version
        // back at 0 and registered cleared, that walks every step up to 4.
        getPreferences(context).edit().clear().commit();
        prefs = null;
    }

    private static SharedPreferences getPreferences(Context context) {
        // See if migration is required
        if (prefs == null) {
            // prefs is assigned before upgradeVersion runs. upgradeVersion reads and writes
            // through getPreferences, and if prefs were still null each of those calls would
            // reopen the file and start the upgrade again without end.
            prefs = context.getSharedPreferences("Safeture8008s", Context.MODE_PRIVATE);
            upgradeVersion(context);
        }

        return prefs;
    }

    private static long getVersion(Context context) {
        // Returns 0 when no version is stored, as in a fresh or cleared file.
        return getPreferences(context).getLong("version", 0);
    }

    static void setVersion(Context context, long version) {
        getPreferences(context).edit().putLong("version", version).apply();
    }

    private static void upgradeVersion(Context context) {
        // Each step moves the version up by one and the steps run in order, so a single call can
        // take an install from 0 to 4. For example, version 2 removes "sim" and becomes 3, then
        // removes the two version-3 keys and ends at 4.
        long version = getVersion(context);
        // 4 is the current schema, so a file already at 4 needs no work.
        if (version == 4) {
            // Up to date, do nothing
            return;
        }

        if (version == 0) {
            Log.d("Preferences", "Version management invalidating incident and notification default values");
            // With these keys removed, getIncidentMethod and getNotificationMethod fall back to
            // their Configuration defaults.
            getPreferences(context).edit().remove("IncidentMethod").apply();
            getPreferences(context).edit().remove("NotificationMethod").apply();
            version = 1;
            setVersion(context, 1);
        }

        // Only unregistered installs move past 1. A registered install at version 1 stops here,
        // skips every later step and retries on each new process start, so it stays at 1 while
        // registered.
        if (version == 1 && !isRegistered(context)) {
            version = 2;
            setVersion(context, 2);
        }

        if (version == 2) {
            // Without "sim", getSim returns its placeholder.
            getPreferences(context).edit().remove("sim").apply();
            version = 3;
            setVersion(context, 3);
        }

        if (version == 3) {
            // After these removals, getAllowedTrackingMethods and getAllSettingsMd5 both return
            // "". The local version isn't advanced because no step follows.
            getPreferences(context).edit().remove("allowedTrackingMethods").apply();
            getPreferences(context).edit().remove("allSettingsMD5").apply();
            setVersion(context, 4);
        }
    }

    private static void clearThreatTypesCache(Context context) {
        // Each key is removed in its own apply(). Because apply updates memory at once, readers
        // see the defaults "" and 0 as soon as both calls return.
        Log.d("Preferences", "Invalidating threat types cache");
        getPreferences(context).edit().remove("threattypesTime").apply();
        getPreferences(context).edit().remove("threattypesMD5").apply();
    }

    private static void clearGeneralContentCache(Context context) {
        // Besides resetting the MD5 and time, this deletes generalcontent.json from the data
        // directory, so no file remains alongside the emptied markers.
        Log.d("Preferences", "Invalidating general content cache");
        getPreferences(context).edit().remove("generalcontentTime").apply();
        getPreferences(context).edit().remove("generalcontentMD5").apply();
        SytalinUtilities.getDataFile(context, "generalcontent.json").delete();
    }

    private static void clearPoiCache(Context context) {
        Log.d("Preferences", "Invalidating poi cache");
        // Removals are collected in one editor and applied once after the loop, so the key set
        // being iterated is not changed during the loop.
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            // The prefix match catches every poiType's pair, e.g. "PoiFeedTime_hospitals" and
            // "PoiFeedMd5_hospitals".
            if (key.startsWith("PoiFeedTime") ||
                    key.startsWith("PoiFeedMd5")) {
                edit.remove(key);
            }
        }
        edit.apply();
        // Deletes every file in the data directory whose name starts with "pois_", whichever POI
        // type it belongs to.
        for (File file : SytalinUtilities.getDataDirectory(context).listFiles()) {
            if(file.getName().startsWith("pois_")) {
                file.delete();
            }
        }
    }

    private static void clearIncidentCache(Context context) {
        // Clears both the regional and the world incident feeds. Their time and MD5 keys return to
        // 0 and "", and incidents.json and worldincidents.json are deleted, so the next fetch of
        // either starts with no cached state.
        Log.d("Preferences", "Invalidating incident cache");
        getPreferences(context).edit().remove("IncidentFeedTime").apply();
        getPreferences(context).edit().remove("IncidentFeedMd5").apply();
        SytalinUtilities.getDataFile(context, "incidents.json").delete();

        getPreferences(context).edit().remove("IncidentWorldFeedTime").apply();
        getPreferences(context).edit().remove("IncidentWorldFeedMd5").apply();
        SytalinUtilities.getDataFile(context, "worldincidents.json").delete();
    }
}
