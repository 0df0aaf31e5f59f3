/*
 * Runs SDK operations under Robolectric against the test application, and each test starts from
 * Sdk.reset. That reset nulls the SDK's static preference, file and cache holders so they are
 * rebuilt for the current application. Tests stage state directly through Preferences and the
 * encrypted-file helper. They then check what the public Sytalin calls,
 * DeviceInfoCollector.buildDeviceInfo and the incident feedback store produce from that state.
 * Calls that return a promise are driven to their result by Sdk.settle or Sdk.errorOf, which run
 * the main looper until the promise leaves its pending state.
 */
package com.sytalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The SDK's jobs that need no backend. */
@RunWith(RobolectricTestRunner.class)
public class SdkLocalTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps handles in static fields, so without the reset that follows they would
        // still point at an earlier test's application; reset also posts the sticky battery
        // broadcast the SDK reads.
        context = RuntimeEnvironment.getApplication();
        Sdk.reset(context);
    }

    /**
     * Stores a fix and, separately, its timestamp in milliseconds; tests pass an older time to
     * make the fix stale.
     */
    private void storeFix(double latitude, double longitude, long time) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        Preferences.setLocation(context, fix);
        Preferences.setLocationTimeStamp(context, time);
    }

    @Test
    public void registeringWithoutAKeyIsRefused() throws Exception {
        // A null key rejects with INVALID_PARAMETER, and the device stays unregistered.
        assertEquals(Sytalin.Error.Code.INVALID_PARAMETER, Sdk.errorOf(Sytalin.registerWithKey(context, null)));
        assertFalse(Sytalin.isRegistered(context));
    }

    @Test
    public void analyticsReachThePhoneStatusAndOnlySentOnesAreCleared() throws Exception {
        Sytalin.addAnalytics(context, "app_open", new JSONObject().put("screen", "home"));
        Sytalin.addAnalytics(context, "alert.detail.open", new JSONObject());

        // Both entries reach the phone status in the order they were added, each with its type and
        // its data object.
        JSONArray sent = DeviceInfoCollector.buildDeviceInfo(context, false, false).getJSONArray("analytics");
        assertEquals(2, sent.length());
        assertEquals("app_open", sent.getJSONObject(0).getString("type"));
        assertEquals("home", sent.getJSONObject(0).getJSONObject("data").getString("screen"));

        Sytalin.addAnalytics(context, "app_paused", new JSONObject());
        // clearAmount drops only the first sent.length() = 2 entries, so app_paused, added after
        // the status was built, is the one entry left.
        Analytics.clearAmount(context, sent.length());
        JSONArray left = DeviceInfoCollector.buildDeviceInfo(context, false, false).getJSONArray("analytics");
        assertEquals(1, left.length());
        assertEquals("app_paused", left.getJSONObject(0).getString("type"));
    }

    /**
     * Only the key matters here: feedback is looked up by incident key, so a fresh Incident with a
     * stored key sees that key's feedback.
     */
    private static Incident incident(String key) {
        return new Incident(key, new Date(), null, null, null, "", "", "", "", "", "", null, null, null);
    }

    @Test
    public void oneUnreadableFeedbackEntryLeavesTheOthersStored() throws Exception {
        // Writes the encrypted feedback file directly; inc-1 holds one object per field, while
        // inc-2's rating is the string "none" rather than a number.
        SytalinUtilities.writeEncryptedObject(context, "allincidentfeedback.json", new JSONObject()
                .put("inc-1", new JSONArray().put(new JSONObject().put("isread", true)).put(new JSONObject().put("rating", 4))
                        .put(new JSONObject().put("feedback", "Roads closed")).put(new JSONObject().put("iAmOK", 1)))
                .put("inc-2", new JSONArray().put(new JSONObject().put("isread", true)).put(new JSONObject().put("rating", "none"))));
        // inc-3 is added in memory, and serialize then writes the whole store back, which must
        // succeed even though inc-2 is in it.
        incident("inc-3").getFeedback(context).setRating(2);
        assertTrue(IncidentFeedback.serialize(context));

        // Nulling IncidentFeedback.feedbackDatabase makes the next getFeedback load the file just
        // written instead of the in-memory store.
        Sdk.reset(context); // the app starts again and reads the file
        // inc-1 and inc-3 both come back, so inc-2's unreadable rating did not stop the others
        // from loading.
        assertEquals("Roads closed", incident("inc-1").getFeedback(context).getFeedback());
        assertEquals(2, incident("inc-3").getFeedback(context).getRating().intValue());
    }

    @Test
    public void phoneStatusCarriesTheStoredFixOnlyWhenTrackingMayReportIt() throws Exception {
        storeFix(59.33, 18.06, new Date().getTime());
        Preferences.setIso3166Country(context, "SE");

        // With the second flag set, the fix, the country and the device id are all reported, and
        // latitude comes back as the string "59.33".
        JSONObject authorized = DeviceInfoCollector.buildDeviceInfo(context, false, true);
        assertEquals("59.33", authorized.getString("latitude"));
        assertEquals("SE", authorized.getString("iso3166_1"));
        assertEquals(Preferences.getDeviceId(context), authorized.getString("deviceId"));

        // With the service switched off, only remaining emergency pings let a pending request report.
        Preferences.setServiceEnabled(context, false);
        assertFalse(DeviceInfoCollector.buildDeviceInfo(context, true, false).has("latitude"));
        Preferences.setEmergencyStatusCount(context, 3);
        assertTrue(DeviceInfoCollector.buildDeviceInfo(context, true, false).has("latitude"));

        // A fix older than 15 minutes is never sent.
        storeFix(59.33, 18.06, new Date().getTime() - 16 * 60 * 1000);
        // Sixteen minutes is past the 15-minute limit, so even the call that reported the fix
        // earlier now leaves latitude out.
        assertFalse(DeviceInfoCollector.buildDeviceInfo(context, false, true).has("latitude"));
    }

    @Test
    public void currentLocationNeedsASubscriptionAndAStoredFix() throws Exception {
        // The subscription is checked before the fix: with neither present, the error is
        // NOT_SUBSCRIBED, not NO_CURRENT_LOCATION_AVAILABLE.
        assertEquals(Sytalin.Error.Code.NOT_SUBSCRIBED, Sdk.errorOf(Sytalin.getCurrentLocation(context)));
        Preferences.setSubscribed(context, true);
        assertEquals(Sytalin.Error.Code.NO_CURRENT_LOCATION_AVAILABLE, Sdk.errorOf(Sytalin.getCurrentLocation(context)));
        storeFix(52.37, 4.89, new Date().getTime());
        // The resolved value is the SDK's own Location type, whose getLocation gives the stored
        // Android fix.
        Location location = (Location) Sdk.settle(Sytalin.getCurrentLocation(context));
        assertEquals(52.37, location.getLocation().getLatitude(), 0.001);
    }

    @Test
    public void phoneNumbersNeedTheirCountryCode() {
        // A number is valid only with a leading + and its country code; getValidPhoneNumber strips
        // the plus and the spaces, and gives an empty string for a number as short as "+46 1".
        assertTrue(Sytalin.isValidPhoneNumber("+46 70 123 45 67"));
        assertEquals("46701234567", Sytalin.getValidPhoneNumber("+46 70 123 45 67"));
        assertFalse(Sytalin.isValidPhoneNumber("070 123 45 67"));
        assertEquals("", Sytalin.getValidPhoneNumber("+46 1"));
    }

    @Test
    public void missingPermissionsAreListedUntilGranted() {
        assertTrue(Arrays.asList(Sytalin.getMissingPermissions(context)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric starts with no runtime permissions granted, so fine location stays listed
        // until the shadow application grants it.
        Shadows.shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(Arrays.asList(Sytalin.getMissingPermissions(context)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void regionThreatLevelsFollowTheRawLevel() throws Exception {
        // The same JSONObject is reused, each put replacing threatAssessmentLevel; 0.4 maps to NO,
        // 3.5 to MODERATE and 10 to ABSOLUTE.
        JSONObject region = new JSONObject().put("description", "Sweden").put("isocode2", "SE").put("regionid", "1");
        assertEquals(Sytalin.ThreatLevel.NO, BasicInformation.fromJson(context, region.put("threatAssessmentLevel", "0.4")).getThreatLevel());
        assertEquals(Sytalin.ThreatLevel.MODERATE, BasicInformation.fromJson(context, region.put("threatAssessmentLevel", "3.5")).getThreatLevel());
        assertEquals(Sytalin.ThreatLevel.ABSOLUTE, BasicInformation.fromJson(context, region.put("threatAssessmentLevel", "10")).getThreatLevel());
    }
}
