/*
 * Walks the app's screens by simulated touches on a 360 by 740 dp configuration, checking that
 * each control can be reached and touched. The one test boots three times. The first boot is a
 * fresh install that goes to the EULA. The second is a device registered earlier, which goes to
 * the login and registration forms. The third is a signed-in user, taken through privacy, the feed
 * filter, the assistance tabs, the country chooser and More. shown waits for a fragment of a given
 * type and returns it, and bar waits out the bottom bars' one-second tap guard before touching.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.mellator.sytalin.common.fragment.AssistanceFragment;
import com.mellator.sytalin.common.fragment.ChooseCountryFragment;
import com.mellator.sytalin.common.fragment.ChooseTrackingMethodFragment;
import com.mellator.sytalin.common.fragment.FeedFilterFragment;
import com.mellator.sytalin.common.fragment.LoginEmailPasswordFragment;
import com.mellator.sytalin.common.fragment.MoreChildProfileFragment;
import com.mellator.sytalin.common.fragment.MoreFragment;
import com.mellator.sytalin.common.fragment.PrivacyPopupFragment;
import com.mellator.sytalin.common.fragment.RegisterFormFragment;
import com.sytalin.sdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The screens on a phone of 360 by 740 dp, walked by touch from the first one. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h740dp")
public class ScreensTest {

    /**
     * The fragment is looked up again after the wait, so the instance returned is the one present
     * at that moment.
     */
    static <T extends Fragment> T shown(Activity activity, Class<T> type) throws InterruptedException {
        App.until(() -> CountryTest.find(activity, type) != null);
        return CountryTest.find(activity, type);
    }

    /** A tap on an item of the bottom bars, which ignore a tap within a second of the last one. */
    static void bar(Activity app, int id) throws InterruptedException {
        // Idling one second first keeps a tap that follows the previous one from being ignored.
        App.idle(1000);
        App.touch(app.findViewById(id));
    }

    @Test
    public void eachControlOnTheWayInIsOnTheScreenAndTakesATouch() throws Exception {
        // The EULA of a fresh install; registering needs the licence key the build lacks.
        App.boot();
        Activity eula = App.launch();
        App.touch(eula.findViewById(R.id.termsofservice_button));
        // The terms button opens the terms page, which is checked by its title.
        assertEquals(eula.getString(R.string.terms_of_service), ((TextView) eula.findViewById(R.id.terms_title)).getText().toString());
        App.touch(eula.findViewById(R.id.privacypolicy_button));
        App.touch(eula.findViewById(R.id.reg_button));
        // Register raises a dialog, and its positive button is touched to answer it.
        App.touch(App.button(App.dialog(), DialogInterface.BUTTON_POSITIVE));

        // Signing in, on a device that registered earlier.
        Sdk.registerAsEarlier(App.boot());
        // The device now counts as registered earlier, so launch lands on the login.
        FragmentActivity login = (FragmentActivity) App.launch();
        // The location disclosure sheet is a DialogFragment over the login, and it is cancelled
        // before anything else is touched.
        App.touch(((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("prominent_location_disclosure")).getView().findViewById(R.id.cancel_button));
        App.touch(login.findViewById(R.id.email_pass_btn));
        shown(login, LoginEmailPasswordFragment.class);
        for (int id : new int[] {R.id.et_email, R.id.et_password, R.id.submit_btn}) App.touch(login.findViewById(id));
        // Back returns to the login choices; the 300 ms idle lets the fragment change finish
        // before the next touch.
        login.onBackPressed();
        App.idle(300);
        App.touch(login.findViewById(R.id.sso_btn));
        App.touch(login.findViewById(R.id.et_email));
        login.onBackPressed();
        App.idle(300);
        App.touch(login.findViewById(R.id.register_btn));
        // The register button starts another activity, and follow returns it.
        Activity register = App.follow(login);
        shown(register, RegisterFormFragment.class);
        for (int id : new int[] {R.id.email, R.id.password, R.id.password_confirm, R.id.submit_btn}) App.touch(register.findViewById(id));

        // The signed-in app: the privacy sheet, the tabs, the assistance, the country chooser and More.
        FragmentActivity app = (FragmentActivity) App.signedIn();
        // A dialog may or may not be up after sign-in, so it is answered only if it is showing.
        if (App.dialog() != null && App.dialog().isShowing()) App.touch(App.button(App.dialog(), DialogInterface.BUTTON_POSITIVE));
        App.touch(app.findViewById(R.id.privacy_button));
        PrivacyPopupFragment privacy = shown(app, PrivacyPopupFragment.class);
        // The privacy sheet fills its sections after it shows, so the wait makes sure the accuracy
        // section exists.
        App.until(() -> privacy.getView().findViewById(R.id.location_accuracy_section) != null);
        App.touch(privacy.getView().findViewById(R.id.location_accuracy_section));
        // Touching the accuracy section opens the tracking-method chooser, which is closed at once
        // through its close section.
        App.touch(shown(app, ChooseTrackingMethodFragment.class).getView().findViewById(R.id.close_section));
        App.touch(privacy.getView().findViewById(R.id.close));

        bar(app, R.id.action_feed);
        // The feed must finish loading before its filter is opened.
        AlertsTest.feedLoaded(app);
        App.touch(app.findViewById(R.id.action_filter));
        FeedFilterFragment filter = shown(app, FeedFilterFragment.class);
        App.touch(filter.getView().findViewById(R.id.switch_low));
        App.touch(filter.getView().findViewById(R.id.apply_button));

        bar(app, R.id.bottom_navigation_view_middle);
        AssistanceFragment assistance = shown(app, AssistanceFragment.class);
        TabLayout tabs = assistance.getView().findViewById(R.id.assistance_tabs);
        // The tabs arrive after the fragment shows, so all three are awaited before any is
        // touched.
        App.until(() -> tabs.getTabCount() == 3);
        // The tabs are touched from the third back to the first, which leaves the first tab
        // selected.
        for (int i = 2; i >= 0; i--) App.touch(tabs.getTabAt(i).view);
        App.touch(assistance.getView().findViewById(R.id.close_section));

        bar(app, R.id.action_country);
        ChooseCountryFragment chooser = shown(app, ChooseCountryFragment.class);
        App.touch(chooser.getView().findViewById(R.id.search_input));
        App.touch(chooser.getView().findViewById(R.id.close_section));

        bar(app, R.id.action_more);
        MoreFragment more = shown(app, MoreFragment.class);
        // More's items load after the page shows, and Profile is found by its text.
        App.until(() -> App.find(more.getView(), "Profile") != null);
        App.touch(App.find(more.getView(), "Profile"));
        assertTrue(App.fragmentIn(app, R.id.content_mainactivty) instanceof MoreChildProfileFragment);
        // Profile replaced More in the content area, so More is opened again to reach its close
        // button.
        bar(app, R.id.action_more);
        App.touch(shown(app, MoreFragment.class).getView().findViewById(R.id.close));
    }
}
