package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.fragment.AlertFragment;
import com.mellator.sytalin.common.fragment.FeedFilterFragment;
import com.mellator.sytalin.common.fragment.MoreFragment;
import com.mellator.sytalin.common.fragment.TermsOfUseFragment;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The alert feed, its filter, an alert and what can be done with it, local news and the terms. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class AlertsTest {
    /**
     * Latitude and longitude passed to App.runBackgroundWork; the feed tests expect the alerts and
     * news the backend returns for this point.
     */
    static final double[] STOCKHOLM = {59.33, 18.06};

    /** The signed-in app of a user in Stockholm, on the alert feed. */
    static FragmentActivity feedInStockholm() throws Exception {
        FragmentActivity app = (FragmentActivity) App.signedIn();
        App.grantLocation();
        App.runBackgroundWork(STOCKHOLM);
        openFeed(app);
        return app;
    }

    /** Opens the feed from the bar, once its tabs are in place. */
    static void openFeed(FragmentActivity app) throws InterruptedException {
        // Waits after the click because the feed builds its tabs asynchronously.
        app.findViewById(R.id.action_feed).performClick();
        feedLoaded(app);
    }

    /** Waits until the feed shows its three tabs. */
    static void feedLoaded(FragmentActivity app) throws InterruptedException {
        // Three child fragments of the main content fragment mean the tabs exist; the extra idle
        // lets their views settle before tests read them.
        App.until(() -> App.fragmentIn(app, R.id.content_mainactivty).getChildFragmentManager().getFragments().size() == 3);
        App.idle(300);
    }

    /**
     * By the child fragment manager's order, index 0 is My alerts, 1 is Global and 2 is Local
     * news.
     */
    static Fragment tab(FragmentActivity app, int index) {
        return App.fragmentIn(app, R.id.content_mainactivty).getChildFragmentManager().getFragments().get(index);
    }

    @Test
    public void theFeedListsMyAndWorldAlertsAndOpensOneAsRead() throws Exception {
        FragmentActivity app = feedInStockholm();
        String tabs = App.texts(app.findViewById(R.id.tab_layout));
        // Tab labels are matched as substrings of every text under the tab layout.
        assertTrue(tabs, tabs.contains("My alerts") && tabs.contains("Global") && tabs.contains("Local news"));
        Fragment mine = tab(app, 0);
        // The pull refresh loads the list before its texts are read.
        App.pullToRefresh(mine.getView().findViewById(R.id.swipe_container));
        String listed = App.texts(mine.getView());
        assertTrue(listed, listed.contains("Pickpocketing at Stockholm Central") && listed.contains("Snowstorm in Lapland"));
        // An alert located elsewhere must not appear among My alerts.
        assertTrue(listed, !listed.contains("Tokyo"));

        // The first row is the Stockholm alert with id 1001; opening it shows the dialog tagged
        // "alert".
        App.clickRow(mine.getView().findViewById(R.id.recycler_view), 0);
        App.idle(500);
        AlertFragment alert = (AlertFragment) app.getSupportFragmentManager().findFragmentByTag("alert");
        String shown = App.texts(alert.getView());
        for (String text : new String[] {"Pickpocketing at Stockholm Central.", "Stand-in analyst desk", "Medium", "Sweden",
                "Several thefts were reported at the central station.", "Keep valuables out of sight.", "Crime"}) {
            assertTrue(shown, shown.contains(text));
        }
        // Backend keeps feedback per receiver key and alert id, and opening the alert sets isRead.
        assertTrue(Backend.get().feedback(App.receiverKey(), "1001").getBoolean("isRead"));
        alert.getView().findViewById(R.id.close_section).performClick();
        App.idle(300);

        // The world's alerts, where the subscription allows them.
        ((ViewPager) app.findViewById(R.id.viewpager)).setCurrentItem(1);
        Fragment world = tab(app, 1);
        // The Global tab uses a swipe layout with a different id from My alerts.
        App.pullToRefresh(world.getView().findViewById(R.id.swipe_refresh_layout));
        listed = App.texts(world.getView());
        // Global lists alerts from other countries as well as the Stockholm one.
        assertTrue(listed, listed.contains("Earthquake near Tokyo") && listed.contains("Demonstration in Paris") && listed.contains("Pickpocketing"));
    }

    @Test
    public void theFilterKeepsTheChosenSeverities() throws Exception {
        FragmentActivity app = feedInStockholm();
        app.findViewById(R.id.action_filter).performClick();
        App.idle(500);
        FeedFilterFragment filter = (FeedFilterFragment) app.getSupportFragmentManager().findFragmentByTag("filter");
        // High starts switched on; one click turns it off before Apply.
        Switch high = filter.getView().findViewById(R.id.switch_high);
        assertTrue(high.isChecked());
        high.performClick();
        filter.getView().findViewById(R.id.apply_button).performClick();
        App.idle(1500);
        String mine = App.texts(tab(app, 0).getView()), world = App.texts(tab(app, 1).getView());
        assertTrue(mine, mine.contains("Pickpocketing at Stockholm Central") && mine.contains("Snowstorm in Lapland"));
        // With High off, Global keeps the Paris item but loses the Tokyo and security items, while
        // My alerts keep both of theirs.
        assertTrue(world, world.contains("Demonstration in Paris") && !world.contains("Earthquake near Tokyo") && !world.contains("Security operation"));

        // With every severity switched off nothing is left.
        app.findViewById(R.id.action_filter).performClick();
        App.idle(500);
        filter = (FeedFilterFragment) app.getSupportFragmentManager().findFragmentByTag("filter");
        // The filter reopens with High still off, so the choice was kept.
        assertTrue(!((Switch) filter.getView().findViewById(R.id.switch_high)).isChecked());
        filter.getView().findViewById(R.id.switch_low).performClick();
        filter.getView().findViewById(R.id.switch_medium).performClick();
        filter.getView().findViewById(R.id.apply_button).performClick();
        App.idle(1500);
        assertTrue(!App.texts(tab(app, 0).getView()).contains("Pickpocketing"));
        // With nothing left, the tab shows empty_response_alerts.
        assertEquals(View.VISIBLE, tab(app, 0).getView().findViewById(R.id.empty_response_alerts).getVisibility());
    }

    @Test
    public void anAlertTakesIAmOkARatingAndSharesItsLinkAndShowsTheTerms() throws Exception {
        // Opens the feed once, then returns home and waits for the recent alerts before opening
        // the newest one from there.
        FragmentActivity app = (FragmentActivity) App.signedIn();
        App.grantLocation();
        App.runBackgroundWork(STOCKHOLM);
        app.findViewById(R.id.action_feed).performClick();
        App.idle(300);
        app.findViewById(R.id.action_home).performClick();
        App.until(() -> app.findViewById(R.id.recent_alerts) != null && app.findViewById(R.id.recent_alerts).getVisibility() == View.VISIBLE);
        // The latest alert on the home page.
        App.clickRow(app.findViewById(R.id.recyclerView), 0);
        App.idle(500);
        View alert = app.getSupportFragmentManager().findFragmentByTag("alert").getView();

        alert.findViewById(R.id.i_am_ok_button).performClick();
        App.idle(1000);
        assertTrue(App.texts(alert).contains(app.getString(R.string.i_am_ok_button_submitted)));
        ((RatingBar) alert.findViewById(R.id.rating_)).setRating(4);
        App.idle(1000);
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(app.getString(R.string.alert_feedback_message)));
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        JSONObject feedback = Backend.get().feedback(App.receiverKey(), "1001");
        assertEquals(1, feedback.getInt("iAmOK"));
        assertEquals(4, feedback.getInt("rating"));

        alert.findViewById(R.id.share_button_).performClick();
        App.idle(1000);
        // The share goes out through a chooser, so the share intent itself is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Expects the alert title, any whitespace, then the alert's link with an "s" parameter of
        // word characters.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Pickpocketing at Stockholm Central\\s+https://g1\\.service\\.example/alert/1001\\?s=\\w+"));

        alert.findViewById(R.id.terms).performClick();
        App.idle(500);
        // The terms link opens TermsOfUseFragment under the tag "terms".
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("terms") instanceof TermsOfUseFragment);
    }

    @Test
    public void theDisclaimerShowsOnFirstStartAndTheTermsOpenFromMore() throws Exception {
        FragmentActivity app = (FragmentActivity) App.signedIn();
        // Finds the disclaimer among every dialog shown so far by its title string; signing in
        // alone must have shown it.
        Dialog disclaimer = null;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (App.texts(shown.getWindow().getDecorView()).contains(app.getString(R.string.poi_disclamer))) disclaimer = shown;
        assertTrue(App.texts(disclaimer.getWindow().getDecorView()).contains("Medical providers and hotels are listed for information only."));
        App.press(disclaimer, DialogInterface.BUTTON_POSITIVE);

        app.findViewById(R.id.action_more).performClick();
        App.idle(1000);
        Fragment more = SignedInTest.shown(app, MoreFragment.class);
        // The first child fragment of More holds the feature grid, whose first cell is Terms of
        // service.
        GridView features = more.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.gridView);
        assertTrue(App.texts(features.getChildAt(0)).contains(app.getString(R.string.terms_of_service)));
        features.performItemClick(features.getChildAt(0), 0, 0);
        App.idle(500);
        TermsOfUseFragment terms = (TermsOfUseFragment) app.getSupportFragmentManager().findFragmentByTag("terms");
        assertTrue(App.texts(terms.getView()).contains(app.getString(R.string.terms_of_service)));
        // The terms HTML is loaded into the web view; the check reads the last data loaded.
        assertTrue(shadowOf((WebView) terms.getView().findViewById(R.id.eula_webview_text)).getLastLoadDataWithBaseURL().data.contains("<h2>Terms of service</h2>"));
        terms.getView().findViewById(R.id.close_section).performClick();
        App.idle(300);
        // Closing removes the terms fragment from the manager.
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("terms") == null);
    }

    @Test
    public void localNewsOfTheCurrentCountryOpenInTheAppsBrowser() throws Exception {
        FragmentActivity app = feedInStockholm();
        ((ViewPager) app.findViewById(R.id.viewpager)).setCurrentItem(2);
        App.idle(300);
        Fragment news = tab(app, 2);
        RecyclerView list = news.getView().findViewById(R.id.recycler_view);
        // Exactly two news items are expected for the Stockholm point.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(App.texts(news.getView()).contains("New night trains to Narvik"));
        App.clickRow(list, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        // A news row opens WebViewActivity with the article address in LAUNCH_URL.
        assertEquals("https://cdn.vendor.example/news/se-1", open.getStringExtra("LAUNCH_URL"));

        // Where the service knows no country, there is no local news.
        App.leaveAndReturn(app);
        // Reruns background work at a second point, where the backend knows no country.
        App.runBackgroundWork(35.68, 139.77);
        app.findViewById(R.id.action_home).performClick();
        App.idle(300);
        // Goes home first, then opens the feed again and waits for its tabs to be built anew.
        openFeed(app);
        news = tab(app, 2);
        assertEquals(0, ((RecyclerView) news.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With no items, the tab shows the localnews_empty text.
        assertTrue(App.texts(news.getView()).contains(app.getString(R.string.localnews_empty)));
    }
}
