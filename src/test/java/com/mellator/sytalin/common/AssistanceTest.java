/*
 * Robolectric tests that drive the assistance screen of a signed-in app from taps to backend
 * calls: dialing emergency numbers and providers, the emergency-mode countdown and its repeated
 * status pings, the SMS sent when there is no network, sharing the location, and the resources
 * page. Most tests get their activity from CountryTest.signedIn, which also stores the
 * registration that calls reads to count backend calls, so signedIn must run before any count is
 * checked. openAssistance sets the operator codes and then opens the screen, and runBackgroundJob
 * runs the SDK's background work by hand. Many steps wait with App.idle or App.until because
 * clicks, fragment changes and backend calls finish later.
 */
package com.mellator.sytalin.common;

import static com.mellator.sytalin.common.CountryTest.calls;
import static com.mellator.sytalin.common.CountryTest.page;
import static com.mellator.sytalin.common.CountryTest.shown;
import static com.mellator.sytalin.common.CountryTest.signedIn;
import static com.mellator.sytalin.common.CountryTest.tapRow;
import static com.mellator.sytalin.common.CountryTest.texts;
import static com.mellator.sytalin.common.CountryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.fragment.AssistanceChildEmergencyModeFragment;
import com.mellator.sytalin.common.fragment.AssistanceFAQFragment;
import com.mellator.sytalin.common.fragment.AssistanceFragment;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.BackgroundIntent;

import backend.Backend;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Assistance: emergency numbers and providers, emergency mode, my location and my resources. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h2000dp")
public class AssistanceTest {

    /** The middle button of the signed-in app, on a phone with a Swedish SIM in a Swedish network. */
    static ViewPager openAssistance(Activity activity) throws Exception {
        // Both operator codes are set on the activity's TelephonyManager shadow before the tap, so
        // they are already in place when the assistance screen first reads them.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("24001");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("24001");
        activity.findViewById(R.id.bottom_navigation_view_middle).performClick();
        // Gives the fragment transaction time to run, because shown throws when AssistanceFragment
        // has no view yet.
        App.idle(300);
        ViewPager pager = shown(activity, AssistanceFragment.class).getView().findViewById(R.id.container);
        // The pager's adapter is set after the view exists; titles and page call getAdapter, and
        // they would throw on null without this wait.
        App.until(() -> pager.getAdapter() != null);
        return pager;
    }

    /**
     * Page 0 is the Emergency page, which holds both the emergency numbers and the provider list.
     */
    static RecyclerView providers(ViewPager pager) {
        return page(pager, 0).getView().findViewById(R.id.recycler_view_service_provider);
    }

    /** The work BackgroundIntent was given, run as the job scheduler runs it. */
    static void runBackgroundJob(Application app) throws Exception {
        // onHandleWork is looked up as declared on BackgroundIntent and then made accessible, so
        // the test can call it directly without a job scheduler.
        Method work = BackgroundIntent.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // A newly created service runs the work with a bare Intent addressed to BackgroundIntent,
        // with no extras.
        work.invoke(Robolectric.buildService(BackgroundIntent.class).create().get(), new Intent(app, BackgroundIntent.class));
        // The work's backend calls finish after the method returns, so callers still wait with
        // App.until for the counts.
        App.idle(1000);
    }

    @Test
    public void assistanceCallsALocalEmergencyNumberOrAProvider() throws Exception {
        Activity activity = signedIn();
        ViewPager pager = openAssistance(activity);

        assertEquals(List.of("Emergency", "My location", "My pages"), titles(pager));
        // With (?s), the whitespace between items can include newlines, so this checks the whole
        // page text in order: both provider rows with their buttons, three 112 numbers and the
        // Medical providers header.
        assertTrue(texts(page(pager, 0)).matches("(?s)\\s*SECURITY DESK\\s+SOS\\s+MEDICAL ASSISTANCE\\s+SOS\\s+CALL ONLY\\s+112\\s+112\\s+112\\s+Medical providers\\s*"));
        RecyclerView numbers = page(pager, 0).getView().findViewById(R.id.recycler_view_emergency_number_contact);
        // Child 1 is the second number row, and every number shown is 112, so the dial must come
        // out as tel:112.
        numbers.getChildAt(1).findViewById(R.id.assistance_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
        assertEquals("tel:112", dial.getDataString());

        App.idle(1100); // taps within a second of the last one are ignored
        // CALL ONLY dials the provider's own number and skips emergency mode, unlike R.id.button
        // in the other tests.
        tapRow(providers(pager), "MEDICAL ASSISTANCE", R.id.call_only_button);
        dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46812345679", dial.getDataString());
        // A count of zero shows that neither dial started emergency mode on the backend.
        assertEquals(0, calls("setEmergency"));
    }

    @Test
    public void emergencyModeStartsWhenTheCountdownRunsOutAndPingsEveryMinute() throws Exception {
        Activity activity = signedIn();
        Application app = activity.getApplication();
        // R.id.button on a provider row starts the emergency countdown for that provider.
        tapRow(providers(openAssistance(activity)), "SECURITY DESK", R.id.button);
        // The five seconds pass while the countdown's animation runs.
        App.idle(300);

        AssistanceChildEmergencyModeFragment emergency = shown(activity, AssistanceChildEmergencyModeFragment.class);
        // A single setEmergency call marks the end of the countdown and the start of emergency
        // mode.
        App.until(() -> calls("setEmergency") == 1);
        App.idle(500);
        // Once the mode is active, the activated view replaces the countdown view.
        assertEquals(View.VISIBLE, emergency.getView().findViewById(R.id.activated_view).getVisibility());
        assertEquals(View.GONE, emergency.getView().findViewById(R.id.countdown_view).getVisibility());
        assertEquals("Security desk", ((TextView) emergency.getView().findViewById(R.id.service_provider_activated_service_provider)).getText().toString());
        // The active mode is also kept in shared preferences, which the relaunch at the end reads
        // back.
        assertTrue(Utils.getBooleanFromPref(app, app.getString(R.string.emergency_mode_activated)));

        // The emergency reports the phone's status at once, and again at each minute's alarm.
        runBackgroundJob(app);
        // The first run of the background job sends one phone status report.
        App.until(() -> calls("setPhoneStatus") == 1);
        assertEquals("EMERGENCY", Backend.get().phoneStatus(CountryTest.registration.receiverKey).getString("wakeupReason"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ping = alarms.peekNextScheduledAlarm();
        assertEquals("com.sytalin.sdk.AlarmReceiver", shadowOf(ping.operation).getSavedIntent().getComponent().getClassName());
        // The next alarm goes to the SDK's AlarmReceiver and is due more than 55 s after now,
        // which makes it the per-minute ping.
        assertTrue(ping.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime() > 55000);
        // Firing the alarm by hand and running the job again gives the second status report.
        alarms.fireAlarm(ping);
        App.idle(300);
        runBackgroundJob(app);
        App.until(() -> calls("setPhoneStatus") == 2);

        // The dialog offers the security desk's number; its positive button dials that number.
        AlertDialog call = (AlertDialog) App.dialog();
        assertTrue(App.texts(call.getWindow().getDecorView()).contains("+46812345678"));
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(100);
        assertEquals("tel:+46812345678", shadowOf(activity).getNextStartedActivity().getDataString());

        // When the app comes back, it asks the backend whether the emergency is still open.
        Activity again = App.launch();
        // A fresh launch asks the backend for the emergency status exactly once.
        App.until(() -> calls("apiSDKGetEmergencyStatus") == 1);
        App.idle(1000);
        assertTrue(Utils.getBooleanFromPref(again, again.getString(R.string.emergency_mode_activated)));
        // The middle navigation button still shows the drawable created from R.drawable.assistance
        // after the relaunch.
        assertEquals(R.drawable.assistance, shadowOf(((android.widget.ImageView) again.findViewById(R.id.bottom_navigation_view_middle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theCountdownCanBeSkippedOrCancelled() throws Exception {
        // Robolectric's CountDownTimer stand-in doesn't pass cancel() on to a real timer, so the
        // countdown runs as its stand-in here: started, cancelled, never finishing by itself.
        System.setProperty("robolectric.useRealCountDownTimer", "false");
        try {
            skipOrCancelTheCountdown();
        } finally {
            // Clearing the property in finally keeps the CountDownTimer setting from reaching
            // other tests in the same JVM, even when the scenario fails.
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
    }

    /**
     * Runs two passes: the first cancels a countdown, and the second uses the activate button to
     * skip one.
     */
    private void skipOrCancelTheCountdown() throws Exception {
        Activity activity = signedIn();
        RecyclerView providers = providers(openAssistance(activity));
        tapRow(providers, "SECURITY DESK", R.id.button);
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        AssistanceChildEmergencyModeFragment emergency = shown(activity, AssistanceChildEmergencyModeFragment.class);
        // Cancelling removes the fragment before any emergency is sent, so setEmergency stays at
        // zero.
        emergency.getView().findViewById(R.id.cancel_button).performClick();
        App.idle(300);
        assertFalse(emergency.isAdded());
        assertEquals(0, calls("setEmergency"));

        // Waits past the one-second window in which repeated taps are ignored, so the next row tap
        // counts.
        App.idle(1100);
        tapRow(providers, "MEDICAL ASSISTANCE", R.id.button);
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        // activate_button starts emergency mode at once, without waiting for the countdown.
        shown(activity, AssistanceChildEmergencyModeFragment.class).getView().findViewById(R.id.activate_button).performClick();
        App.until(() -> calls("setEmergency") == 1);
        App.idle(500);
        // The dialog shows the medical provider's number, the same one that CALL ONLY dials in the
        // first test.
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("+46812345679"));
    }

    @Test
    public void withoutANetworkTheEmergencyGoesOutAsAnSms() throws Exception {
        Activity activity = signedIn();
        RecyclerView providers = providers(openAssistance(activity));
        // A null active network info makes the app see no connection before the emergency is
        // started.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapRow(providers, "SECURITY DESK", R.id.button);
        App.idle(1000);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Without a network, an SMS compose intent goes to a fixed number with a body prefix, and
        // no setEmergency backend call is made.
        assertEquals("smsto:46700000100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("RP1E2#"));
        assertEquals("Emergency SMS", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls("setEmergency"));
    }

    @Test
    public void myLocationIsRefreshedSharedAndExplained() throws Exception {
        Activity activity = signedIn();
        Application app = activity.getApplication();
        ViewPager pager = openAssistance(activity);
        pager.setCurrentItem(1);
        App.idle(500);
        View location = page(pager, 1).getView();

        // Without a fix there is nothing to show or share.
        location.findViewById(R.id.refresh_button).performClick();
        App.idle(500);
        assertTrue(App.texts(location).contains(app.getString(R.string.assistance_location_uknown)));
        location.findViewById(R.id.share_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The permission grant and the simulated GPS fix both come before the second refresh,
        // which reads the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3326);
        fix.setLongitude(18.0649);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        location.findViewById(R.id.refresh_button).performClick();
        App.idle(500);
        // Shows latitude, longitude and the accuracy as "+/- 12 m", taken from setAccuracy(12).
        assertTrue(App.texts(location).matches("(?s).*59\\.3326\\s+18\\.0649\\s+\\+/- 12 m.*"));

        location.findViewById(R.id.share_button).performClick();
        // Share starts a chooser, and the real ACTION_SEND intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a maps link built from the same coordinates, with t=k.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://maps.google.com/?q=59.3326,18.0649&t=k"));

        location.findViewById(R.id.faq_button).performClick();
        App.idle(500);
        AssistanceFAQFragment faq = shown(activity, AssistanceFAQFragment.class);
        VideoView video = faq.getView().findViewById(R.id.videoView);
        // The FAQ video plays a raw resource, addressed by the package name and the resource id.
        assertEquals("android.resource://com.mellator.sytalin.common/" + R.raw.assistance_faq, shadowOf(video).getVideoURIString());
        faq.getView().findViewById(R.id.close_section).performClick();
        App.idle(300);
        assertFalse(faq.isAdded());
    }

    @Test
    public void myResourcesOpenTheMedicalCardTheAgreementPdfAndTheLink() throws Exception {
        // Boots the app without signing in, so the package manager can be prepared before the
        // resources page needs it.
        Application app = App.boot();
        // Registers a viewer activity that handles ACTION_VIEW for application/pdf, so the PDF
        // intent below can resolve.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        Backend.Subscription subscription = com.sytalin.sdk.Sdk.newSubscription(); // its agreement names a file of its own
        // Renames the file of the first metadata entry, which is the one the Travel policy row
        // downloads.
        subscription.data.getJSONArray("metadata").getJSONObject(0).put("metadata", "visa-guide.pdf");
        Activity activity = App.signedIn(subscription, null);
        App.idle(1000); // the bar ignores taps within a second of the start
        ViewPager pager = openAssistance(activity);
        pager.setCurrentItem(2);
        App.idle(500);
        RecyclerView resources = page(pager, 2).getView().findViewById(R.id.recycler_view);
        // Three resources are listed in order, each with its own action text.
        assertTrue(App.texts(resources).matches("(?s)\\s*Medical card\\s+Open card\\s+Travel policy\\s+Open PDF\\s+Intranet\\s+Open link\\s*"));

        tapRow(resources, "Medical card");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The medical card opens WebViewActivity, with the HTML passed in the LAUNCH_CONTENT
        // extra.
        assertEquals("<p>Policy 12345</p>", page.getStringExtra("LAUNCH_CONTENT"));

        tapRow(resources, "Travel policy");
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // The content URI the viewer gets names the agreement the stand-in's CDN served.
        assertEquals("content://com.mellator.sytalin.common/files/safeturesdk/visa-guide.pdf", pdf.getDataString());
        byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(app.getFilesDir(), "safeturesdk/visa-guide.pdf").toPath());
        // The downloaded file is stored under the app's files directory and begins with a PDF
        // header.
        assertTrue(new String(file, "US-ASCII").startsWith("%PDF-1.4\n% visa-guide.pdf"));

        tapRow(resources, "Intranet");
        // The link row opens its URL as the intent data.
        assertEquals("https://cdn.vendor.example/intranet", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
