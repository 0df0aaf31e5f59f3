/*
 * Drives the signed-in app through the More sheet: each test signs in, opens one sheet item
 * through App.more, waits for the screen or dialog it shows, then checks the views, the started
 * intents or the saved SDK state. The helpers share no fields. signedIn pins the device location
 * before signing in, so every distance-based list starts from the same point. sheet, shown and
 * dialogView read back whatever the app is currently showing. Pushes are replayed through App.push
 * to check that a payload key reaches the same screen the sheet item opens.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.fragment.TermsOfUseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More sheet and its tools, from the signed-in app. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class MoreTest {

    private static Activity signedIn() throws Exception {
        // The nanosecond stamp gives each call its own account, so no saved state from another
        // test carries over. The null shape leaves the sign-in data unchanged.
        return signedIn("u" + System.nanoTime() + "@corp.example", null);
    }

    private static Activity signedIn(String email, App.Shape shape) throws Exception {
        // The location is set before sign-in so Providers and any other distance-based screen
        // start from one fixed point. theHotelFilterHasItsOwnRadius needs a different point, so it
        // calls App.signedInAs directly.
        App.at(59.3326, 18.0590); // Stockholm, Vasagatan
        return App.signedInAs(email, shape);
    }

    /** The traveller whose bookings the travel agency holds. */
    private static Activity traveller() throws Exception {
        // The address is fixed rather than fresh because the travel bookings and the
        // travel-segment push are checked against this account.
        return signedIn("traveller@corp.example", null);
    }

    /** The labels of the sheet's grid pages, page by page. */
    private static List<String> sheet(Activity activity) throws Exception {
        App.idle(1000);
        activity.findViewById(R.id.action_more).performClick();
        // Terms of service heads the first page, so waiting for it marks the sheet as built before
        // its pages are read.
        App.until(() -> App.find(App.dialog().getWindow().getDecorView(), "Terms of service") != null);
        List<String> labels = new ArrayList<>();
        // Only the DialogFragment is the sheet, and every other fragment in the activity is
        // skipped. Each of its child fragments is one page, read in the child manager's order.
        for (Fragment sheet : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (!(sheet instanceof DialogFragment)) continue;
            for (Fragment page : sheet.getChildFragmentManager().getFragments()) {
                GridView grid = page.getView().findViewById(R.id.gridView);
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    // Each label comes from the adapter's own getView with a null convertView, so
                    // an item is read whether or not the grid has laid it out. The "|" added after
                    // each page marks where that page ends.
                    labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.feature_name)).getText().toString());
                }
                labels.add("|");
            }
        }
        return labels;
    }

    private static Fragment shown(Activity activity) {
        return App.fragmentIn(activity, R.id.content_mainactivty);
    }

    private static View dialogView() {
        return App.dialog().getWindow().getDecorView();
    }

    @Test
    public void theSheetShowsTheSubscribedFeaturesSixAPageWithTermsFirst() throws Exception {
        Activity app = signedIn();
        // The first page holds six labels and the second holds five, each followed by "|", so this
        // string fixes both the order and the paging.
        assertEquals("[Terms of service, Profile, Alerts, Medical, Providers, Currency, |, "
                + "Travel, Latest messages, Two-factor code, E-learning, Help, |]", sheet(app).toString());
    }

    @Test
    public void withoutFeaturesTheSheetShowsTheFixedListWithTheAdminsTwoFactorCode() throws Exception {
        // An empty appfeatures array switches the sheet to its fixed list. Two-factor code appears
        // in it because the default account is an admin, as the next test shows by turning that
        // flag off.
        Activity app = signedIn("u" + System.nanoTime() + "@corp.example", data -> data.put("appfeatures", new JSONArray()));
        assertEquals("[Terms of service, Profile, Settings, Currency, Travel, Medical, |, "
                + "Support, Methodology, Alerts, Latest messages, Log out, Two-factor code, |]", sheet(app).toString());
    }

    @Test
    public void onlyAdminsSeeTheTwoFactorCode() throws Exception {
        // Only settings.isAdmin changes, so the missing label can come from that flag alone.
        Activity app = signedIn("u" + System.nanoTime() + "@corp.example", data -> data.getJSONObject("settings").put("isAdmin", false));
        assertFalse(sheet(app).contains("Two-factor code"));
    }

    @Test
    public void theCurrencyConverterConvertsBetweenTheChosenCurrencies() throws Exception {
        Activity app = signedIn();
        App.more(app, "Currency");
        // The converter fills its currency list asynchronously, so the test waits for the US
        // dollar label. The destination field reads 100 while both sides are still US dollars.
        App.until(() -> App.find(shown(app).getView(), "US dollar") != null);
        View converter = shown(app).getView();
        EditText mine = converter.findViewById(R.id.my_currency_value), theirs = converter.findViewById(R.id.desitination_currency_value);
        App.until(() -> theirs.getText().toString().equals("100")); // US dollars both sides at first

        converter.findViewById(R.id.desitination_currency).performClick();
        App.idle(300);
        ((EditText) dialogView().findViewById(R.id.search_input)).setText("krona");
        App.idle(300);
        App.tap(dialogView(), "Swedish krona (SEK)");
        App.until(() -> theirs.getText().toString().equals("1045.87"));
        assertEquals("SEK", ((TextView) converter.findViewById(R.id.desitination_currency_title)).getText().toString());

        mine.requestFocus();
        // Typing into the focused source field converts forward: 50 is half of 100, so the target
        // is 1045.87 / 2 = 522.935, shown rounded to 522.94.
        mine.setText("50");
        App.until(() -> theirs.getText().toString().equals("522.94"));
        // Focus moves first so that clearing counts as an edit of the destination. The source is
        // then cleared rather than set to a converted amount.
        theirs.requestFocus();
        theirs.setText("");
        App.idle(300);
        assertEquals("", mine.getText().toString());
    }

    @Test
    public void travelBookingsListTheTripsAndOpenTheirSegments() throws Exception {
        Activity app = traveller();
        App.more(app, "Travel");
        App.until(() -> App.find(shown(app).getView(), "Stockholm - London") != null);
        // Tapping a trip opens its booking in a dialog. Its joined text must hold the reference,
        // the route with airport codes and the carrier.
        App.tap(shown(app).getView(), "Stockholm - London");
        String booking = App.texts(dialogView());
        assertTrue(booking, booking.contains("ABC123") && booking.contains("Stockholm (ARN) - London (LHR)") && booking.contains("Scandinavian Airlines"));
    }

    @Test
    public void aPushForATravelSegmentOpensItsBooking() throws Exception {
        traveller();
        // The push carries only an alert and a travelSegmentKey. The app has to resolve seg-2 to
        // its booking and show that booking's dialog with no tap.
        App.push(Map.of("alert", "Your hotel booking changed", "travelSegmentKey", "seg-2"));
        App.until(() -> App.dialog() != null && App.find(dialogView(), "H-778") != null);
        assertTrue(App.texts(dialogView()).contains("Thames Hotel"));
    }

    @Test
    public void chatsListTheSessionsAndOpenOneInTheBrowser() throws Exception {
        Activity app = signedIn();
        App.more(app, "Latest messages");
        App.until(() -> App.find(shown(app).getView(), "Medical advice") != null);
        App.tap(shown(app).getView(), "Operations centre");
        // A chat row does not render in-app. It starts WebViewActivity with the session's chat URL
        // and SHOW_REFRESH set to 1.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("LAUNCH_URL").startsWith("https://g1.service.example/chat/chat-ops"));
        assertEquals(1, chat.getIntExtra("SHOW_REFRESH", 0));
    }

    @Test
    public void aPushForAChatOpensThatSession() throws Exception {
        signedIn();
        // App.push returns the activity handling the notification, and chatAccessKey leads to the
        // same WebView launch as tapping the session in the list.
        Activity app = App.push(Map.of("alert", "New message", "chatAccessKey", "chat-med"));
        App.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("LAUNCH_URL").contains("/chat/chat-med"));
    }

    @Test
    public void nearbyProvidersAndHotelsOpenTheirDetails() throws Exception {
        Activity app = signedIn();
        App.more(app, "Providers");
        App.until(() -> App.find(shown(app).getView(), "Central Hotel Stockholm") != null);
        String list = App.texts(shown(app).getView());
        // Compares where each name first appears in the joined list text, so the list order puts
        // the clinic before the hospital.
        assertTrue(list, list.indexOf("City Clinic Stockholm") < list.indexOf("Karolinska University Hospital"));
        assertTrue(list, list.contains("Medical") && list.contains("Hotels"));

        App.tap(shown(app).getView(), "Karolinska University Hospital");
        View detail = dialogView();
        App.until(() -> App.find(detail, "Eugeniavägen 3") != null);
        // Each button starts one intent, read from the shadow's queue in click order: the phone as
        // tel: data, the website as a WebView LAUNCH_URL and directions as a geo query.
        detail.findViewById(R.id.phone_button).performClick();
        assertEquals("tel:46851770000", shadowOf(app).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.website_button).performClick();
        assertEquals("https://cdn.vendor.example/poi/karolinska", shadowOf(app).getNextStartedActivity().getStringExtra("LAUNCH_URL"));
        detail.findViewById(R.id.directions_button).performClick();
        Intent directions = shadowOf(app).getNextStartedActivity();
        // The coordinates are matched by prefix because the URI carries more decimals. The intent
        // must also be pinned to the maps app package.
        assertTrue(directions.getDataString().matches("geo:0,0\\?q=59\\.350.*,18\\.0300.*") && "com.google.android.apps.maps".equals(directions.getPackage()));
        assertEquals(View.GONE, detail.findViewById(R.id.email_button).getVisibility()); // it has no address
    }

    @Test
    public void theProvidersDisclaimerStaysTheDisclaimerWhenTheScreenTurns() throws Exception {
        // Shown as a provider's page shows it. (That page itself can't save its state on this host,
        // whose shadowed Location Gson can't read.)
        FragmentActivity app = (FragmentActivity) signedIn();
        // The disclaimer is shown under the tag the provider page uses. After recreation the
        // fragment manager has to restore it under that same tag, still holding the disclaimer's
        // text.
        new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.DISCLAIMER).show(app.getSupportFragmentManager(), "poi_disclaimer");
        App.idle(300);
        // The lookup goes through the fragment manager of the activity that App.recreate returns,
        // not the old one.
        Fragment disclaimer = ((FragmentActivity) App.recreate(app)).getSupportFragmentManager().findFragmentByTag("poi_disclaimer");
        assertTrue(App.texts(disclaimer.getView()).contains("listed for information only"));
    }

    @Test
    public void theMedicalFilterNarrowsTheProviders() throws Exception {
        Activity app = signedIn();
        App.more(app, "Providers");
        App.until(() -> App.find(shown(app).getView(), "City Clinic Stockholm") != null);
        shown(app).getView().findViewById(R.id.action_filter).performClick();
        App.idle(300);
        View filter = dialogView();
        ((android.widget.Switch) filter.findViewById(R.id.switch_preferred)).setChecked(true);
        filter.findViewById(R.id.apply_button).performClick();
        App.until(() -> App.find(shown(app).getView(), "City Clinic Stockholm") == null);
        assertTrue(App.texts(shown(app).getView()).contains("Karolinska University Hospital"));

        shown(app).getView().findViewById(R.id.action_filter).performClick();
        App.idle(300);
        filter = dialogView();
        ((android.widget.Switch) filter.findViewById(R.id.switch_preferred)).setChecked(false);
        ((android.widget.SeekBar) filter.findViewById(R.id.seekbar_distance)).setProgress(1000);
        filter.findViewById(R.id.apply_button).performClick();
        App.until(() -> App.find(shown(app).getView(), "Karolinska University Hospital") == null);
        assertTrue(App.texts(shown(app).getView()).contains("City Clinic Stockholm"));
    }

    @Test
    public void theHotelFilterHasItsOwnRadius() throws Exception {
        App.at(59.8586, 17.6389); // Uppsala: the hotel is 64 km away, the clinics are farther than 50 km
        Activity app = App.signedInAs("u" + System.nanoTime() + "@corp.example", null);
        App.more(app, "Providers");
        App.until(() -> App.find(shown(app).getView(), "Central Hotel Stockholm") != null);
        ((com.google.android.material.tabs.TabLayout) shown(app).getView().findViewById(R.id.tabs)).getTabAt(1).select();
        App.idle(300);
        shown(app).getView().findViewById(R.id.action_filter).performClick();
        App.idle(300);
        View filter = dialogView();
        assertTrue(App.texts(filter).contains("Hotels"));
        ((android.widget.SeekBar) filter.findViewById(R.id.seekbar_distance)).setProgress(50000);
        filter.findViewById(R.id.apply_button).performClick();
        App.until(() -> App.find(shown(app).getView(), "Central Hotel Stockholm") == null);
        assertTrue(App.texts(shown(app).getView()).contains(app.getString(R.string.no_content_available_internet_error)));
    }

    @Test
    public void medicalConditionsAndMedicationsAreSearchedAndRead() throws Exception {
        Activity app = signedIn();
        App.more(app, "Medical");
        App.until(() -> App.find(shown(app).getView(), "Malaria") != null);
        // Child 0 is the conditions page and child 1 the medications page, so this code depends on
        // the child manager's order.
        Fragment conditions = shown(app).getChildFragmentManager().getFragments().get(0);
        ((EditText) conditions.getView().findViewById(R.id.search_input)).setText("alti");
        App.idle(300);
        assertTrue(App.find(conditions.getView(), "Malaria") == null);
        App.tap(conditions.getView(), "Altitude sickness");
        String text = App.texts(dialogView());
        assertTrue(text, text.contains("Altitude sickness") && text.contains("Ascend slowly."));

        Fragment medications = shown(app).getChildFragmentManager().getFragments().get(1);
        App.tap(medications.getView(), "Paracetamol");
        assertTrue(App.texts(dialogView()).contains("For pain and fever."));
    }

    @Test
    public void theELearningPortalOpensWithItsToken() throws Exception {
        Activity app = signedIn();
        App.more(app, "E-learning");
        // Only the launch is awaited, not a screen. The URL is compared exactly, but the TOKEN
        // extra is checked by length, not value.
        App.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent portal = shadowOf(app).peekNextStartedActivity();
        assertEquals("https://g1.service.example/portal/elearning", portal.getStringExtra("LAUNCH_URL"));
        assertEquals(40, portal.getStringExtra("TOKEN").length());
        // App.follow enters the started activity, so the WebView screen's own text can be checked.
        Activity web = App.follow(app);
        assertTrue(App.screen(web).contains("E-learning"));
    }

    @Test
    public void withoutAPortalTheELearningItemSaysSo() throws Exception {
        // An empty portal object leaves E-learning without a portal. Tapping it raises the
        // unknown-error dialog and starts no activity.
        Activity app = signedIn("u" + System.nanoTime() + "@corp.example", data -> data.put("portal", new org.json.JSONObject()));
        App.more(app, "E-learning");
        App.until(() -> App.dialog() != null && App.find(dialogView(), app.getString(com.sytalin.sdk.R.string.err_message_unknown_error)) != null);
        // The extra idle shows that the dialog stays up over time rather than closing by itself.
        App.idle(500);
        assertTrue(App.dialog().isShowing()); // until the user presses OK
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
    }

    @Test
    public void aCustomLinkOpensItsPage() throws Exception {
        Activity app = signedIn();
        App.more(app, "Help");
        // A custom link starts its activity at once, with no wait, and passes its label as
        // TOOLBAR_TITLE.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals("https://cdn.vendor.example/help", link.getStringExtra("LAUNCH_URL"));
        assertEquals("Help", link.getStringExtra("TOOLBAR_TITLE"));
    }

    @Test
    public void adminsReadTheCurrentTwoFactorCode() throws Exception {
        Activity app = signedIn();
        App.more(app, "Two-factor code");
        // The Valid to label marks the code as loaded. The code must then be exactly six digits.
        App.until(() -> App.find(shown(app).getView(), "Valid to") != null);
        TextView code = shown(app).getView().findViewById(R.id.two_fac_code_value);
        assertTrue(code.getText().toString().matches("[0-9]{6}"));
    }

    @Test
    public void aTwoFactorPushOpensTheCurrentCode() throws Exception {
        signedIn();
        // A push with twofa set opens MoreChild2FacAuthFragment directly in the main content area.
        // The wait ends only once its Valid to label is shown.
        Activity app = App.push(Map.of("alert", "Sign-in code requested", "twofa", "1"));
        App.until(() -> shown(app) instanceof com.mellator.sytalin.common.fragment.MoreChild2FacAuthFragment
                && App.find(shown(app).getView(), "Valid to") != null);
    }

    @Test
    public void logOutUnsubscribesAndStartsOverAtTheEula() throws Exception {
        // The empty feature list is needed because Log out appears only in the fixed list, as the
        // second test shows.
        Activity app = signedIn("u" + System.nanoTime() + "@corp.example", data -> data.put("appfeatures", new JSONArray()));
        App.more(app, "Log out");
        // button1 is the dialog's positive button, which confirms the log out.
        App.dialog().findViewById(android.R.id.button1).performClick();
        // The restart opens a new task in place of the old one, so no signed-in screen stays behind it.
        App.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask keeps only the two task flags, so any other flags on the intent cannot change
        // the result.
        assertEquals(task, shadowOf(app).peekNextStartedActivity().getFlags() & task);
        // The SDK forgets the registration with the subscription, so the relaunch starts at the EULA.
        Activity start = App.follow(App.follow(app));
        assertEquals("EulaActivity", start.getClass().getSimpleName());
        assertFalse(com.sytalin.sdk.Sytalin.isRegistered(app));
    }
}
