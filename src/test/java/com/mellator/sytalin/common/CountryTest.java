/*
 * Robolectric tests of the country screens, plus the shared helpers that AssistanceTest imports
 * statically. signedIn boots the app, registers the device, subscribes it with optional app
 * features and launches the signed-in activity. It stores the registration in a static field, and
 * calls then uses that field to count backend calls by function name. shown and find locate
 * fragments that have a view, titles and page read a ViewPager, tapRow clicks a list row by its
 * text, and openCountry and pick drive the country chooser. The tests cover each country's tabs,
 * dialing from the country card, refreshing alerts, choosing countries and regions of interest,
 * and the threat methodology dialog.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.mellator.sytalin.common.fragment.AlertFragment;
import com.mellator.sytalin.common.fragment.ChooseCountryFragment;
import com.mellator.sytalin.common.fragment.CountryFragment;
import com.mellator.sytalin.common.fragment.MoreFragment;
import com.mellator.sytalin.common.fragment.ThreatAssessmentMethodologyFragment;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Country information, choosing the country, regions of interest and the risk methodology. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h2000dp") // a tall screen, so the flat test layouts show every row
public class CountryTest {

    /**
     * Shared with AssistanceTest and replaced by each signedIn call; calls dereferences it, so
     * calls throws a NullPointerException if signedIn has not run.
     */
    static Backend.Registration registration;

    /** The signed-in app of a device subscribed to a subscription with these extra app features. */
    static Activity signedIn(String... features) throws Exception {
        Application app = App.boot();
        registration = Sdk.registerAsEarlier(app);
        Backend.Subscription subscription = Sdk.newSubscription();
        // Each feature adds an object {feature: {}} to the subscription's appfeatures array before
        // the device subscribes, so the launched app sees the feature.
        for (String feature : features) subscription.data.getJSONArray("appfeatures").put(new JSONObject().put(feature, new JSONObject()));
        // The subscribe result goes through Sdk.settle before the launch, so the app starts
        // already subscribed.
        Sdk.settle(Sytalin.subscribeWithKey(app, subscription.id));
        Activity activity = App.launchSignedIn();
        App.idle(500);
        return activity;
    }

    /**
     * Counts backend calls of one function for the device registered by the latest signedIn.
     */
    static int calls(String function) {
        return Backend.get().calls(registration.receiverKey, function);
    }

    static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        T fragment = find(activity, type);
        // Fails with the fragment's class name, so a missing screen shows up by name in the test
        // output.
        if (fragment == null) throw new AssertionError(type.getSimpleName() + " not shown");
        return fragment;
    }

    static <T extends Fragment> T find(Activity activity, Class<T> type) {
        // Searches only the activity's top-level fragments and returns the first match; child
        // fragments, such as those inside MoreFragment, need their own fragment manager.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // A fragment that is added but has no view yet is skipped, so callers can wait for the
            // view to appear.
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    /** The pages of a pager: their titles, and their fragments. */
    static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        // Reads every title through the adapter; a page with a null title makes toString throw.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    static Fragment page(ViewPager pager, int position) {
        // Expects a FragmentStatePagerAdapter, or the cast throws; the fragment is taken from the
        // adapter's getItem.
        return ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
    }

    static String texts(Fragment fragment) {
        return App.texts(fragment.getView());
    }

    /** Pulls a list down to refresh it, as a user's swipe does. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Waits 1.5 s for the refresh's backend calls and the redraw of the list.
        App.idle(1500);
    }

    static void tapRow(RecyclerView list, String text) {
        // An id of 0 means the whole row is clicked.
        tapRow(list, text, 0);
    }

    /** Taps the row showing the text, or the view with the id in it. */
    static void tapRow(RecyclerView list, String text, int id) {
        // Only rows that are laid out count as children, which is why the tall-screen qualifier is
        // needed for long lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is by substring, and the first row that contains the text is tapped.
            if (App.texts(list.getChildAt(i)).contains(text)) {
                (id == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(id)).performClick();
                // The wait is wrapped in an AssertionError because tapRow declares no checked
                // exceptions.
                try { App.idle(300); } catch (InterruptedException e) { throw new AssertionError(e); }
                return;
            }
        }
        // The message includes the list's full text, so a failed match shows which rows were
        // actually there.
        throw new AssertionError("no row " + text + " in\n" + App.texts(list));
    }

    /** Country in the right bar; with no country chosen yet the chooser opens, where one is picked. */
    static ViewPager openCountry(Activity activity, String search, String country) throws Exception {
        activity.findViewById(R.id.action_country).performClick();
        pick(activity, search, country);
        // Returns the country pager once pick has seen it filled with an adapter.
        return activity.findViewById(R.id.viewpager);
    }

    static void pick(Activity activity, String search, String country) throws Exception {
        App.idle(300);
        ChooseCountryFragment chooser = shown(activity, ChooseCountryFragment.class);
        RecyclerView list = chooser.getView().findViewById(R.id.recyclerView);
        // The chooser's adapter is set after its view exists, so typing and tapping must wait for
        // it.
        App.until(() -> list.getAdapter() != null);
        ((EditText) chooser.getView().findViewById(R.id.search_input)).setText(search);
        App.idle(300);
        tapRow(list, country);
        // Waits until a CountryFragment shows the chosen name as its title and its pager has an
        // adapter; until then titles and page would fail.
        App.until(() -> {
            CountryFragment shown = find(activity, CountryFragment.class);
            return shown != null && country.equals(((TextView) shown.getView().findViewById(R.id.tw_title)).getText().toString())
                    && ((ViewPager) shown.getView().findViewById(R.id.viewpager)).getAdapter() != null;
        });
    }

    @Test
    public void theCountryTabsShowSafetyContentProvidersAndLocalNews() throws Exception {
        Activity activity = signedIn();
        ViewPager pager = openCountry(activity, "", "Sweden");

        assertEquals("Sweden", ((TextView) activity.findViewById(R.id.tw_title)).getText().toString());
        assertEquals(List.of("Safety", "Medical", "Providers", "Alerts", "Local news"), titles(pager));
        String safety = texts(page(pager, 0));
        // The safety tab lists the threat levels before the three emergency numbers.
        assertTrue(safety, safety.matches("(?s).*Crime\\s+Low\\s+Terrorism\\s+Negligible.*AMBULANCE\\s+112\\s+POLICE\\s+112\\s+FIRE\\s+112.*"));
        // Tapping the POLICE row's assistance section on the country card dials that country's
        // number.
        tapRow(page(pager, 0).getView().findViewById(R.id.recycler_view_emergency_number_countrycard), "POLICE", R.id.country_card_assistance_section);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());

        assertTrue(texts(page(pager, 1)).matches("(?s).*Care\\s+Call 1177 for medical advice\\..*"));
        // The hospital's name and address appear as two lines, separated by a newline.
        assertTrue(texts(page(pager, 2)).contains("Karolinska University Hospital\nEugeniavägen 3, Solna, Sweden"));
        android.widget.ListView providers = page(pager, 2).getView().findViewById(R.id.poi_list);
        // Clicking the first provider opens PointOfInterestFragment with that provider's details.
        providers.performItemClick(providers.getChildAt(0), 0, 0);
        App.idle(500);
        assertTrue(texts(shown(activity, com.mellator.sytalin.common.fragment.PointOfInterestFragment.class)).contains("Karolinska University Hospital"));
        assertTrue(texts(page(pager, 4)).contains("New night trains to Narvik"));
        // The chosen country is saved under selectedregion_key.
        assertEquals("Sweden", Utils.getStringFromPref(activity, activity.getString(R.string.selectedregion_key)));
    }

    @Test
    public void theUnitedKingdomsTabsShowItsSectionsAndItsCardDialsItsOwnNumbers() throws Exception {
        Activity activity = signedIn();
        // The search "kin" narrows the list until United Kingdom can be tapped.
        ViewPager pager = openCountry(activity, "kin", "United Kingdom");
        assertEquals(List.of("Safety", "Country", "Alerts", "Travel", "Culture", "Local news"), titles(pager));
        assertTrue(texts(page(pager, 1)).matches("(?s).*Security\\s+Stay alert in crowded places\\..*"));
        assertTrue(texts(page(pager, 3)).matches("(?s).*Driving\\s+Traffic drives on the left\\..*"));
        assertTrue(texts(page(pager, 4)).matches("(?s).*Etiquette\\s+Queue and wait your turn\\..*"));

        // The assistance sheet, over Sweden's numbers, opens and closes; the card still dials the UK's.
        AssistanceTest.openAssistance(activity);
        shown(activity, com.mellator.sytalin.common.fragment.AssistanceFragment.class).getView().findViewById(R.id.close_section).performClick();
        // Waits past the one-second tap guard before the card is tapped.
        App.idle(1100);
        tapRow(page(pager, 0).getView().findViewById(R.id.recycler_view_emergency_number_countrycard), "POLICE", R.id.country_card_assistance_section);
        // The card dials 999 even after the assistance sheet was opened on Swedish operator codes.
        assertEquals("tel:999", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAlertsTabListsTheCountrysIncidentsOnRefreshAndOpensOneAsRead() throws Exception {
        Activity activity = signedIn();
        Fragment alerts = page(openCountry(activity, "swe", "Sweden"), 3);
        RecyclerView list = alerts.getView().findViewById(R.id.rw_fragment_common_child_alerts);
        // The list is filled when the map is ready, which it never is here; a pull fills it.
        assertEquals(0, list.getAdapter().getItemCount());

        pullToRefresh(alerts.getView().findViewById(R.id.srl_fragment_common_child_alerts));
        assertTrue(texts(alerts).contains("Pickpocketing at Stockholm Central"));
        // A pull loads the country's two incidents.
        assertEquals(2, list.getAdapter().getItemCount());

        tapRow(list, "Pickpocketing at Stockholm Central");
        App.idle(1000);
        assertTrue(texts(shown(activity, AlertFragment.class)).contains("Several thefts were reported at the central station."));
        // Marking an alert as read reaches the backend later, so the test waits until feedback for
        // id 1001 exists.
        App.until(() -> Backend.get().feedback(registration.receiverKey, "1001") != null);
        assertTrue(Backend.get().feedback(registration.receiverKey, "1001").getBoolean("isRead"));
    }

    @Test
    public void anotherCountryIsChosenBySearchingItsName() throws Exception {
        Activity activity = signedIn();
        openCountry(activity, "Swe", "Sweden");
        activity.findViewById(R.id.country_select).performClick();
        App.idle(1500);
        ChooseCountryFragment chooser = shown(activity, ChooseCountryFragment.class);
        RecyclerView list = chooser.getView().findViewById(R.id.recyclerView);
        // With an empty search, the chooser lists all four regions.
        assertEquals(4, list.getAdapter().getItemCount());
        ((EditText) chooser.getView().findViewById(R.id.search_input)).setText("Atlantis");
        // A search that matches nothing leaves the list empty.
        assertEquals(0, list.getAdapter().getItemCount());

        pick(activity, "fra", "France");
        // Picking a country closes the chooser and replaces the country shown.
        assertFalse(chooser.isAdded());
        assertEquals("France", ((TextView) shown(activity, CountryFragment.class).getView().findViewById(R.id.tw_title)).getText().toString());
        assertEquals("France", Utils.getStringFromPref(activity, activity.getString(R.string.selectedregion_key)));
        // France has no content sections: only its alerts and local news.
        assertEquals(List.of("Alerts", "Local news"), titles(activity.findViewById(R.id.viewpager)));
    }

    @Test
    public void theHeartInCountryContentTogglesTheCountryAsARegionOfInterest() throws Exception {
        Activity activity = signedIn();
        // The Medical tab's first card carries the heart icon.
        RecyclerView medical = page(openCountry(activity, "", "Sweden"), 1).getView().findViewById(R.id.rw_card_travel);
        ImageView heart = medical.getChildAt(0).findViewById(R.id.iw_favorite_icon);
        String key = activity.getString(R.string.regions_of_interest_key);

        heart.performClick();
        // The heart is disabled while its change is being saved, so waiting for it to be enabled
        // again means the update has finished.
        App.until(heart::isEnabled);
        // The preference holds a JSON array of objects with an roi field, and each toggle sends
        // one setReceiverMessageConfiguration.
        assertEquals("[{\"roi\":\"Sweden\"}]", Utils.getStringFromPref(activity, key));
        assertEquals(R.drawable.heart_check_icon, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(1, calls("setReceiverMessageConfiguration"));

        heart.performClick();
        App.until(heart::isEnabled);
        // Toggling again removes Sweden, which leaves an empty array and makes a second backend
        // call.
        assertEquals("[]", Utils.getStringFromPref(activity, key));
        assertEquals(R.drawable.heart_uncheck_icon, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(2, calls("setReceiverMessageConfiguration"));
    }

    @Test
    public void regionsOfInterestChosenInSettingsAreSaved() throws Exception {
        // The settings feature adds a Settings tile to the More grid.
        Activity activity = signedIn("settings");
        activity.findViewById(R.id.action_more).performClick();
        App.idle(1500);
        // The grid lives in the second child fragment of MoreFragment, which find cannot reach.
        GridView grid = shown(activity, MoreFragment.class).getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Clicks the grid item whose text contains Settings.
            if (App.texts(grid.getChildAt(i)).contains("Settings")) grid.performItemClick(grid.getChildAt(i), i, i);
        }
        App.idle(2000);
        activity.findViewById(R.id.my_roi).performClick();
        App.idle(2000);

        RecyclerView list = shown(activity, ChooseCountryFragment.class).getView().findViewById(R.id.recyclerView);
        tapRow(list, "United Kingdom");
        tapRow(list, "France");
        // Scotland is tapped twice, so it ends up not chosen.
        tapRow(list, "Scotland");
        tapRow(list, "Scotland");
        // Chosen regions come first, then the others under their header.
        assertTrue(App.texts(list).matches("(?s)\\s*France\\s+United Kingdom\\s+Other regions\\s+Scotland\\s+Sweden\\s*"));
        shown(activity, ChooseCountryFragment.class).getView().findViewById(R.id.close_section).performClick();
        // Waits for the settings summary to show the count of regions chosen once the chooser is
        // closed.
        App.until(() -> App.screen(activity).contains("Regions of interest: 2 regions selected"));
        // The saved array keeps the tap order, and with one backend call for four taps, the change
        // is sent after the chooser closes, not on each tap.
        assertEquals("[{\"roi\":\"United Kingdom\"},{\"roi\":\"France\"}]", Utils.getStringFromPref(activity, activity.getString(R.string.regions_of_interest_key)));
        assertEquals(1, calls("setReceiverMessageConfiguration"));
    }

    @Test
    public void theMethodologyExplainsTheLevelsOfEachThreatType() throws Exception {
        Activity activity = signedIn();
        View safety = page(openCountry(activity, "", "Sweden"), 0).getView();
        safety.findViewById(R.id.methodology_button).performClick();
        App.idle(500);
        ThreatAssessmentMethodologyFragment methodology = shown(activity, ThreatAssessmentMethodologyFragment.class);
        RecyclerView levels = methodology.getView().findViewById(R.id.recyclerView);
        // The methodology opens on Business risk, which has ten levels.
        assertEquals("Business risk", ((TextView) methodology.getView().findViewById(R.id.threattype_text)).getText().toString());
        assertEquals(10, levels.getAdapter().getItemCount());
        assertTrue(texts(methodology).contains("No known threat."));

        // Tapping another threat icon switches the type shown, and that type also lists ten
        // levels.
        methodology.getView().findViewById(R.id.tt_civil_unrest).performClick();
        App.idle(300);
        assertEquals("Civil unrest", ((TextView) methodology.getView().findViewById(R.id.threattype_text)).getText().toString());
        assertEquals(10, levels.getAdapter().getItemCount());
        methodology.getView().findViewById(R.id.close_section).performClick();
        App.idle(300);
        assertFalse(methodology.isAdded());

        // A threat icon on the safety tab opens the methodology of that threat.
        safety.findViewById(R.id.tt_crime).performClick();
        App.idle(500);
        assertNotNull(shown(activity, ThreatAssessmentMethodologyFragment.class));
        assertEquals("Crime", ((TextView) shown(activity, ThreatAssessmentMethodologyFragment.class).getView().findViewById(R.id.threattype_text)).getText().toString());

        // The type last tapped, and the dialog's own bar, stay when the screen turns.
        shown(activity, ThreatAssessmentMethodologyFragment.class).getView().findViewById(R.id.tt_terrorism).performClick();
        // App.recreate returns the new activity, and the fragment found in it must keep the type
        // and bar visibility set before the recreation.
        View restored = shown(App.recreate(activity), ThreatAssessmentMethodologyFragment.class).getView();
        assertEquals("Terrorism", ((TextView) restored.findViewById(R.id.threattype_text)).getText().toString());
        assertEquals(View.VISIBLE, restored.findViewById(R.id.threat_ass_methodology_module).getVisibility());
    }
}
