/*
 * Exercises the signed-in shell: the home page, the bottom bar, check-in, the privacy sheet and
 * notifications. Each test starts with App.signedIn. App.runBackgroundWork runs the background
 * work on demand, optionally at a fixed position, after which the test reads the phone status the
 * Backend received, by receiver key, to check position, tracking method and analytics. Changes to
 * a subscription or receiver are made directly on the Backend. The app's reaction is then checked
 * through its notifications, whose content intents are started again to follow where a tap leads.
 * Helpers find a shown fragment of a class, the page inside the privacy sheet, and a posted
 * notification by id.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;


import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.mellator.sytalin.common.activities.EulaActivity;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.fragment.ChooseCountryFragment;
import com.mellator.sytalin.common.fragment.ChooseTrackingMethodFragment;
import com.mellator.sytalin.common.fragment.CountryFragment;
import com.mellator.sytalin.common.fragment.FeedFragment;
import com.mellator.sytalin.common.fragment.HomeFragment;
import com.mellator.sytalin.common.fragment.PrivacyPopupFragment;
import com.mellator.sytalin.common.fragment.ProminentLocationDisclosureFragment;
import com.mellator.sytalin.common.fragment.TravelBookingFragment;

import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in shell and its home page, check-in, privacy, and the work the app does in the background. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class SignedInTest {
    /**
     * Latitude and longitude pairs for App.runBackgroundWork. The reported latitude of STOCKHOLM
     * appears in the phone status as the string "59.33".
     */
    static final double[] STOCKHOLM = {59.33, 18.06}, LONDON = {51.50, -0.12};

    @Test
    public void homeShowsWelcomeChatsTravelAlertsAndAnalysisAndOpensThem() throws Exception {
        // A traveller with an account and bookings, in Stockholm, comes back to the home page.
        Activity app = App.signedIn(Sdk.newSubscription(), "traveller@corp.example");
        // The location permission is granted and the background work runs at STOCKHOLM before home
        // is checked, so the home content reflects that position.
        App.grantLocation();
        App.runBackgroundWork(STOCKHOLM);
        app.findViewById(R.id.action_feed).performClick();
        App.idle(300);
        app.findViewById(R.id.action_home).performClick();
        App.until(() -> app.findViewById(R.id.mWebViewAnalysisFeed) != null
                && shadowOf((WebView) app.findViewById(R.id.mWebViewAnalysisFeed)).getLastLoadDataWithBaseURL() != null); // the last of the page's loads
        App.idle(300);

        WebView welcome = app.findViewById(R.id.mWebViewWelcomePage);
        assertTrue(shadowOf(welcome).getLastLoadDataWithBaseURL().data.contains("Have a safe trip."));
        // Robolectric's WebView does not run pages, so the test calls onPageFinished on the client
        // the app set. The welcome view is checked as visible only after that call.
        shadowOf(welcome).getWebViewClient().onPageFinished(welcome, "about:blank"); // the page has loaded
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // App.screen gathers the visible text. Passing it as the assertion message prints the
        // whole screen when a check fails.
        String home = App.screen(app);
        assertTrue(home, home.contains("Operations centre") && home.contains("Medical advice"));
        assertTrue(home, home.contains("Upcoming: 2 bookings"));
        // Alerts follow the reported position: both Stockholm-area alerts show and the London one
        // does not.
        assertTrue(home, home.contains("Pickpocketing at Stockholm Central") && home.contains("Snowstorm in Lapland"));
        assertTrue(home, !home.contains("Security operation in central London"));
        WebView analysis = app.findViewById(R.id.mWebViewAnalysisFeed);
        assertTrue(shadowOf(analysis).getLastLoadDataWithBaseURL().data.contains("Summer travel outlook"));
        shadowOf(analysis).getWebViewClient().onPageFinished(analysis, "about:blank");
        // Once the analysis page has finished, its section shows and the no-content view stays
        // gone.
        assertEquals(View.VISIBLE, app.findViewById(R.id.analysisFeed).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.no_content).getVisibility());

        // The booking card opens the booking's segments.
        App.clickRow(app.findViewById(R.id.recyclerTravelView), 0);
        // The first booking row opens TravelBookingFragment under the tag "travel". Its text must
        // hold the booking reference, route and carrier.
        TravelBookingFragment booking = (TravelBookingFragment) ((androidx.fragment.app.FragmentActivity) app).getSupportFragmentManager().findFragmentByTag("travel");
        String details = App.texts(booking.getView());
        assertTrue(details, details.contains("ABC123") && details.contains("Stockholm (ARN) - London (LHR)") && details.contains("Scandinavian Airlines"));
        booking.getView().findViewById(R.id.close_section).performClick();
        App.idle(300);

        // A chat opens in the app's browser, and so does a link of the analysis.
        App.clickRow(app.findViewById(R.id.recyclerChatSessionView), 0);
        // A chat row does not open in place; it starts WebViewActivity with the chat URL in
        // LAUNCH_URL.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("LAUNCH_URL").startsWith("https://g1.service.example/chat/chat-ops"));
        // A link followed inside the analysis page is not loaded there. The app starts its browser
        // activity with that URL as LAUNCH_URL.
        shadowOf(analysis).getWebViewClient().shouldOverrideUrlLoading(analysis, "https://cdn.vendor.example/outlook");
        assertEquals("https://cdn.vendor.example/outlook", shadowOf(app).getNextStartedActivity().getStringExtra("LAUNCH_URL"));
    }

    @Test
    public void theBarsOpenAlertsAssistanceCountryAndMoreAndTheirUseReachesThePhoneStatus() throws Exception {
        // Android starts the process lifecycle's provider with the app.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.mellator.sytalin.common.lifecycle-process");
        // The content provider is set up before signing in, so the process lifecycle exists when
        // the app starts and the app_open events are recorded.
        FragmentActivity app = (FragmentActivity) App.signedIn();
        app.findViewById(R.id.action_feed).performClick();
        App.idle(1000);
        assertTrue(App.fragmentIn(app, R.id.content_mainactivty) instanceof FeedFragment);
        app.findViewById(R.id.bottom_navigation_view_middle).performClick();
        // The middle item shows the "assistance" dialog, which is dismissed before the next item
        // is clicked.
        App.idle(500);
        ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("assistance")).dismiss();
        // No country is chosen yet, so the country item asks for one.
        app.findViewById(R.id.action_country).performClick();
        App.idle(500);
        // ChooseCountryFragment is dismissed through the shown helper, which fails the test if no
        // such fragment is present.
        shown(app, ChooseCountryFragment.class).dismiss();
        app.findViewById(R.id.action_more).performClick();
        App.idle(500);
        assertTrue(App.screen(app).contains("MoreFragment"));
        app.findViewById(R.id.action_home).performClick();
        App.idle(500);
        assertTrue(App.fragmentIn(app, R.id.content_mainactivty) instanceof HomeFragment);

        // Background work sends the queued analytics with the phone status, in the order the bar
        // items were opened.
        App.runBackgroundWork();
        JSONArray analytics = Backend.get().phoneStatus(App.receiverKey()).getJSONArray("analytics");
        // The types are joined, each followed by a space, for example "app_open app_open
        // alert.local.open assistance.open country.open home.open ". The pattern allows one or
        // more app_open and then exactly the feed, assistance, country and home opens; opening
        // More adds no event.
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < analytics.length(); i++) events.append(analytics.getJSONObject(i).getString("type")).append(' ');
        // (Earlier tests' applications stay observers of the one process lifecycle, and count app_open too.)
        assertTrue(events.toString(), events.toString().matches("(app_open )+alert\\.local\\.open assistance\\.open country\\.open home\\.open "));
    }

    @Test
    public void checkingInReportsThePositionThroughTheBackgroundWork() throws Exception {
        Activity app = App.signedIn();
        App.grantLocation();
        // With the permission granted, a check-in confirms in a dialog. The position itself goes
        // out only with the next background work, which must report MANUAL, STOCKHOLM's latitude
        // and the country code SE.
        app.findViewById(R.id.checkin_button).performClick();
        App.idle(600);
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(app.getString(R.string.home_checkin_done)));

        App.runBackgroundWork(STOCKHOLM);
        JSONObject status = Backend.get().phoneStatus(App.receiverKey());
        assertEquals("MANUAL", status.getString("wakeupReason"));
        assertEquals("59.33", status.getString("latitude"));
        assertEquals("SE", status.getString("iso3166_1"));
        assertTrue(status.getJSONArray("analytics").toString().contains("home.reportlocation.pressed"));
    }

    @Test
    public void checkingInAsksForPermissionLocationServicesOrAnSmsWhenOffline() throws Exception {
        FragmentActivity app = (FragmentActivity) App.signedIn();
        // The same check-in button is pressed three times, each time under a different condition.
        View checkIn = app.findViewById(R.id.checkin_button);
        checkIn.performClick();
        App.idle(600);
        // Without the location permission, check-in shows the disclosure fragment under its tag.
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("prominent_location_disclosure") instanceof ProminentLocationDisclosureFragment);

        App.grantLocation();
        // With location mode off, check-in asks for location to be turned on. The positive button
        // opens the system's location source settings.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        checkIn.performClick();
        App.idle(600);
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(app.getString(R.string.location_service_disabled_confirm_text_checkin)));
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Offline, the position goes by SMS to the service's gateway, through the SMS app.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A null active network makes the device offline for the app.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checkIn.performClick();
        App.idle(600);
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(app.getString(R.string.prompt_sms)));
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(app).getNextStartedActivity();
        // Offline, the positive button hands an SMS to the SMS app, addressed to the number in the
        // smsto URI, with a body that starts with the prefix checked.
        assertEquals("smsto:46700000101", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("RP1S6"));
    }

    @Test
    public void privacyChoosesTheAccuracyReportedOrSwitchesTheServiceOff() throws Exception {
        FragmentActivity app = (FragmentActivity) App.signedIn();
        App.grantLocation();
        // The privacy button's left drawable shows the state of the service: light blue after
        // accuracy is narrowed, red once the service is off.
        Button privacy = app.findViewById(R.id.privacy_button);
        privacy.performClick();
        App.idle(1000);
        // The page is read only after the sheet has loaded the configuration, so the switch shows
        // the saved state: on, with Precise accuracy.
        Fragment page = privacyPage(app);
        Switch service = page.getView().findViewById(R.id.switch_service);
        assertTrue(service.isChecked());
        assertTrue(App.texts(page.getView()).contains("Precise"));

        // The subscription allows four methods; the user picks City, and the position is then reported coarsened.
        page.getView().findViewById(R.id.location_accuracy_section).performClick();
        App.idle(500);
        Fragment methods = shown(app, ChooseTrackingMethodFragment.class);
        assertTrue(App.texts(methods.getView()).replaceAll("\\s+", " ").contains("Location accuracy Precise City Region Country"));
        // The list's rows run Precise, City, Region, Country, so row 1 is City.
        App.clickRow(methods.getView().findViewById(R.id.listview), 1);
        App.until(service::isEnabled); // saved
        assertTrue(App.texts(page.getView()).contains("City"));
        // getCompoundDrawables()[0] is the left drawable. The check compares the resource it was
        // created from.
        assertEquals(R.drawable.privacy_button_light_blue_icon, shadowOf(privacy.getCompoundDrawables()[0]).getCreatedFromResId());
        App.runBackgroundWork(STOCKHOLM);
        JSONObject status = Backend.get().phoneStatus(App.receiverKey());
        // The next phone status carries tracking method "4" after City is chosen. Its latitude is
        // present but differs from STOCKHOLM's exact "59.33".
        assertEquals("4", status.getString("trackingMethod"));
        assertTrue(status.has("latitude") && !status.getString("latitude").equals("59.33"));

        // Switched off, the service is off on the server too, and checking in is refused.
        service.performClick();
        App.until(service::isEnabled);
        assertTrue(!((Configuration) Sdk.settle(Sytalin.getConfiguration(app))).mServiceEnabled);
        assertEquals(R.drawable.privacy_button_red_icon, shadowOf(privacy.getCompoundDrawables()[0]).getCreatedFromResId());
        shown(app, PrivacyPopupFragment.class).dismiss();
        App.idle(600);
        app.findViewById(R.id.checkin_button).performClick();
        App.idle(600);
        // With the service off, check-in is refused with the service_disabled dialog text.
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(app.getString(R.string.service_disabled_confirm_text_checkin)));

        // Offline, the settings can't be changed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        privacy.performClick();
        App.idle(1000);
        page = privacyPage(app);
        assertTrue(!page.getView().findViewById(R.id.switch_service).isEnabled());
    }

    @Test
    public void crossingIntoAnotherCountryWithTrackingOffAsksToActivateItAndOpensPrivacy() throws Exception {
        FragmentActivity app = (FragmentActivity) App.signedIn();
        App.grantLocation();
        // A first run at STOCKHOLM reports a country before tracking is switched off.
        App.runBackgroundWork(STOCKHOLM);
        app.findViewById(R.id.privacy_button).performClick();
        App.idle(1000);
        Switch service = privacyPage(app).getView().findViewById(R.id.switch_service);
        service.performClick();
        App.until(service::isEnabled);
        shown(app, PrivacyPopupFragment.class).dismiss();
        App.idle(300);

        // Back in the app after a trip to London, the phone reports its new country.
        App.leaveAndReturn(app);
        // After leaving and returning, a run at LONDON posts notification 1004 with the
        // push_activate_tracking title.
        App.runBackgroundWork(LONDON);
        App.until(() -> notification(1004) != null);
        Notification prompt = notification(1004);
        assertEquals(app.getString(R.string.push_activate_tracking), prompt.extras.getString(Notification.EXTRA_TITLE));

        // Tapping it opens the privacy sheet, where the user switches tracking on again.
        FragmentActivity opened = (FragmentActivity) App.follow(App.start(shadowOf(prompt.contentIntent).getSavedIntent()));
        App.idle(1000);
        service = privacyPage(opened).getView().findViewById(R.id.switch_service);
        // The switch is still off from before; tapping it turns the service back on, as a fresh
        // getConfiguration confirms.
        assertTrue(!service.isChecked());
        service.performClick();
        App.until(service::isEnabled);
        assertTrue(((Configuration) Sdk.settle(Sytalin.getConfiguration(app))).mServiceEnabled);
        shown(opened, PrivacyPopupFragment.class).dismiss();

        // The country tab now shows the new country.
        opened.findViewById(R.id.action_country).performClick();
        App.idle(1000);
        assertTrue(App.fragmentIn(opened, R.id.content_mainactivty) instanceof CountryFragment);
    }

    @Test
    public void theOrganisationNarrowingTheAccuracyOrDeletingTheDeviceIsToldByNotification() throws Exception {
        Backend.Subscription subscription = Sdk.newSubscription();
        Activity app = App.signedIn(subscription, null);
        // The receiver key is taken up front, so the phone status and the deletion below still
        // address this receiver after the app drops its registration.
        String receiver = App.receiverKey();
        // Country and region only, from now on.
        subscription.data.getJSONObject("settings").put("allowedTrackingMethods", new JSONArray("[1, 3]"));
        // The next run picks up the narrowed settings. It posts notification 1005 and stores
        // SUBREGION as the tracking method preference.
        App.runBackgroundWork();
        App.until(() -> notification(1005) != null);
        assertEquals(app.getString(R.string.tracking_method_changed_notification), notification(1005).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("SUBREGION", Utils.getStringFromPref(app, app.getString(R.string.tracking_method_key)));
        // The narrowed method reaches the server after leaving, returning and one more run, as
        // trackingMethod "3".
        App.leaveAndReturn(app);
        App.runBackgroundWork();
        assertEquals("3", Backend.get().phoneStatus(receiver).getString("trackingMethod"));

        // Once the receiver is deleted on the Backend, the next run posts notification 1003 with
        // the not_registered title.
        Backend.get().deleteReceiver(receiver);
        App.leaveAndReturn(app);
        App.runBackgroundWork();
        App.until(() -> notification(1003) != null);
        assertEquals(app.getString(R.string.not_registered), notification(1003).extras.getString(Notification.EXTRA_TITLE));
        // The device must register again: the app starts over at the licence agreement.
        assertTrue(App.follow(App.start(shadowOf(notification(1003).contentIntent).getSavedIntent())) instanceof EulaActivity);
    }

    /**
     * Returns the notification with this id from the shadow NotificationManager, or null while
     * none is posted; the until loops rely on that null.
     */
    static Notification notification(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The fragment of this class that is shown. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Returns the first match in the fragment manager's list. Otherwise it throws an
        // AssertionError naming the class, which fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The page of the privacy sheet (the one shown last), once the sheet has the configuration. */
    static Fragment privacyPage(FragmentActivity activity) throws InterruptedException {
        java.util.List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        PrivacyPopupFragment sheet = null;
        // The loop keeps the last sheet in the list. If there is no sheet, getChildFragmentManager
        // throws a NullPointerException.
        for (Fragment fragment : all) if (fragment instanceof PrivacyPopupFragment) sheet = (PrivacyPopupFragment) fragment;
        FragmentManager pages = sheet.getChildFragmentManager();
        // Waits until the sheet has added a page to its child manager, then returns the first
        // child.
        App.until(() -> !pages.getFragments().isEmpty());
        return pages.getFragments().get(0);
    }
}
