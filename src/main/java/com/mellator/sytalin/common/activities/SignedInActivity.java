/*
 * Shows the main signed-in screen. onCreate first fetches SytalinPro features and then designs,
 * picks the standard or medical layout and any co-branding theme from the designs, and then calls
 * initViews to bind and wire the two bottom bars and the middle assistance image. Pages are
 * swapped into content_mainactivty through onPush or onPushNoBackStack. The static
 * selectedNavItemId records the current bar item so that a repeated selection can be ignored, and
 * the static designs and features arrays are handed to each page built here. onResume handles
 * first-start defaults, a periodic location check, a relaunch when the app is not registered or
 * when a design value changes, the emergency icon blink, and intent actions delivered through
 * onNewIntent.
 */
package com.mellator.sytalin.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.fragment.AssistanceFragment;
import com.mellator.sytalin.common.fragment.ChooseCountryFragment;
import com.mellator.sytalin.common.fragment.CountryFragment;
import com.mellator.sytalin.common.fragment.FeedFragment;
import com.mellator.sytalin.common.fragment.HomeFragment;
import com.mellator.sytalin.common.fragment.MoreChild2FacAuthFragment;
import com.mellator.sytalin.common.fragment.MoreChildMessagingFragment;
import com.mellator.sytalin.common.fragment.MoreChildPoiFragment;
import com.mellator.sytalin.common.fragment.MoreChildProfileFragment;
import com.mellator.sytalin.common.fragment.MoreChildSettingsFragment;
import com.mellator.sytalin.common.fragment.MoreChildTravelBookingsFragment;
import com.mellator.sytalin.common.fragment.MoreFragment;
import com.mellator.sytalin.common.fragment.ProminentLocationDisclosureFragment;
import com.mellator.sytalin.common.fragment.RootFragment;
import com.mellator.sytalin.common.helpers.ConnectionHandler;
import com.mellator.sytalin.common.interfaces.PushFragmentListener;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.EmergencyStatus;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

import java.util.List;

/**
 * Main screen after sign-in. It has a left and a right bottom bar around a middle assistance
 * image, and swaps pages inside content_mainactivty. Nothing is bound until the SytalinPro
 * features and design fetch in onCreate finishes, so the views are null before initViews runs.
 */
public class SignedInActivity extends RootActivity implements PushFragmentListener {
    /**
     * Static, so the value outlives any one instance. Every bar listener compares it with the
     * tapped id before building a page, and the More branch sets it to -1 on a repeat selection.
     */
    static int selectedNavItemId = R.id.action_home; // initial selection
    /**
     * Written by the design fetch in onCreate and again in onResume, and passed to each
     * HomeFragment and AssistanceFragment built here. It stays null until a design fetch succeeds,
     * so early pages receive null.
     */
    private static SytalinPro.Design[] designs = null;
    /**
     * Written only when getFeatures succeeds in onCreate. A failed fetch leaves the earlier value,
     * which is null on a first run, and HomeFragment receives it as it is.
     */
    private static SytalinPro.Feature[] features = null;

    /**
     * Drives the periodic check in onResume: at 5 the check runs, the counter resets to 0, and
     * then 1 is added. The check therefore fires once every five resumes. registerMessagingToken
     * sets it to 5 so the first resume after first start checks at once.
     */
    static int resumeCounter = 0;

    @BindView(R.id.bottom_navigation_view_left)
    BottomNavigationViewEx bottomNavigationViewLeft;

    @BindView(R.id.bottom_navigation_view_middle)
    ImageView bottomNavigationViewMiddle;

    @BindView(R.id.bottom_navigation_view_right)
    BottomNavigationViewEx bottomNavigationViewRight;

    @BindView(R.id.content_mainactivty)
    FrameLayout frameLayout;

    /**
     * Shared by the middle image tap, the More item and selectAssistanceItem, so the 1000 ms guard
     * spans all three. It is updated even on dropped taps, so steady tapping keeps extending the
     * lockout.
     */
    private long lastClickTime = 0;

    /**
     * Set in onCreate when a MODE design carries medicalpoi. It selects the medical layout and
     * makes the feed slot and selectPOIItem open the POI page.
     */
    private boolean medicalMode = false;
    /**
     * Blink frame for the middle image while an emergency timer runs; onTick only ever leaves it
     * at 1 or 2.
     */
    private int assistanceIconFrame = 1;
    /**
     * At most one countdown is kept here. emergencyModeStart cancels the previous timer before
     * creating a new one, and onDestroy and the resolved-emergency path in onResume cancel it.
     */
    private CountDownTimer emergencyTimer = null;

    /**
     * Builds a dialog whose OK button opens the device location settings when Location_Settings is
     * true, otherwise this app's details page when App_Settings is true, otherwise it only closes.
     */
    private static void showSettingsDialog(final Context context, String title, String message, final Boolean App_Settings, final Boolean Location_Settings)
    {
        // setup dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and outside taps cannot dismiss it; only OK closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Location settings win when both flags are true.
                if (Location_Settings) {
                    Intent callGPSSettingIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(callGPSSettingIntent);
                }
                else if(App_Settings) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // ACTION_APPLICATION_DETAILS_SETTINGS needs a package URI naming this app to
                    // open its own details page.
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks the SDK for missing permissions and filters them through
     * Utils.getSMSAndPhoneStateFilteredPermissions. The disclosure dialog appears only when
     * something remains after filtering and a fragment manager was given.
     */
    private static void showLocationDisclosure(FragmentManager fragmentManager, Context context) {
        String[] permissions = Sytalin.getMissingPermissions(context);
        String[] locationPermissions = Utils.getSMSAndPhoneStateFilteredPermissions(permissions);

        if (locationPermissions.length > 0 && fragmentManager != null) {
            ProminentLocationDisclosureFragment prominentLocationDisclosureFragment = new ProminentLocationDisclosureFragment();
            // The dialog is built by newInstance on a temporary instance; the tag names it inside
            // the fragment manager.
            prominentLocationDisclosureFragment.newInstance().show(fragmentManager, "prominent_location_disclosure");
        }
    }

    /**
     * Forces every icon in a bottom bar to 46 dp square. The menu view is taken as the bar's first
     * child, and each item's icon is found by the Material icon id. On a screen with density 3,
     * applyDimension gives 138.0, which is stored as 138 px.
     */
    private void resizeNavIcons(BottomNavigationView navigation) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView)navigation.getChildAt(0);
        for(int i = 0; i < menuView.getChildCount(); i++){
            final View iconView = menuView.getChildAt(i).findViewById(
                    com.google.android.material.R.id.icon);
            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // set your height here
            layoutParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 46, displayMetrics);
            // set your width here
            layoutParams.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 46, displayMetrics);
            iconView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Opens the first page for an action code: 1 profile, 3 feed, 4 two-factor pairing, 5
     * settings, 6 a travel booking, 7 messaging, 8 home with tracking on region change, and any
     * other value home. Codes 4, 6 and 7 fall back to home when their intent extra is missing, and
     * only when the extra is present do they move the selection to More. Bar calls here need the
     * views bound by initViews.
     */
    private void openStartPage(int action) {
        if(action == 1) {// openProfile
            // Home is committed first. selectMoreItem then checks the More item, and the profile
            // page replaces home in the same container, so no back stack entry is left for home.
            onPushNoBackStack(new HomeFragment().newInstance(designs, features, false));

            selectMoreItem();
            FragmentManager childFragmentManager = getSupportFragmentManager();
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            MoreChildProfileFragment moreChildProfileFragment = new MoreChildProfileFragment().newInstance(false, null);
            childFragmentTransaction.replace(R.id.content_mainactivty, moreChildProfileFragment);
            childFragmentTransaction.commit();
        }
        else if(action == 3) {// openFeed
            bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
            setCheckable(bottomNavigationViewLeft, true);
            setCheckable(bottomNavigationViewRight, false);
            selectedNavItemId = R.id.action_feed;
            // selectedNavItemId was set first, so the left listener run by setSelectedItemId sees
            // the feed id already stored and returns early. Only the FeedFragment pushed below is
            // shown.
            bottomNavigationViewLeft.setSelectedItemId(selectedNavItemId);

            String selectItemId = null;
            try {
                // A missing bundle or missing key leaves selectItemId null, and FeedFragment
                // receives null.
                Bundle bundle = getIntent().getExtras();
                if(bundle != null)
                    selectItemId = bundle.getString(getString(R.string.incident_key));
            }
            catch(Exception ex) {
                Log.d("SignedInActivity", "Could not retreive incident key");
            }

            onPushNoBackStack(new FeedFragment().newInstance(selectItemId));
        }
        else if(action == 4) {// openTwoFactor
            RootFragment rootFragment = null;

            String pairCode = null;
            try {
                Bundle bundle = getIntent().getExtras();
                if(bundle != null)
                    pairCode = bundle.getString(getString(R.string.two_factor_code));
            }
            catch(Exception ex) {
                Log.d("SignedInActivity", "Could not retreive two factor code");
            }

            // Without a pairing code the bar selection is left as it is and only the home page is
            // pushed.
            if (pairCode != null) {
                bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                setCheckable(bottomNavigationViewLeft, false);
                setCheckable(bottomNavigationViewRight, true);
                selectedNavItemId = R.id.action_more;
                // The More id is stored first, so the right listener run here takes its repeat
                // branch. It sets selectedNavItemId to -1 and returns true, which checks the item
                // without opening the More sheet.
                bottomNavigationViewRight.setSelectedItemId(selectedNavItemId);
                MoreChild2FacAuthFragment moreChild2FacAuthFragment = new MoreChild2FacAuthFragment();
                rootFragment = moreChild2FacAuthFragment.newInstance();
            }
            else {
                rootFragment = new HomeFragment().newInstance(designs, features, false);
            }

            onPushNoBackStack(rootFragment);
        }
        else if(action == 5) {// openSettings
            onPushNoBackStack(new HomeFragment().newInstance(designs, features, false));

            selectMoreItem();
            FragmentManager childFragmentManager = getSupportFragmentManager();
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            MoreChildSettingsFragment moreChildSettingsFragment = new MoreChildSettingsFragment().newInstance(false, null, null);
            childFragmentTransaction.replace(R.id.content_mainactivty, moreChildSettingsFragment);
            childFragmentTransaction.commit();
        }
        else if(action == 6) {// openTravelSegment
            RootFragment rootFragment = null;

            String travelSegmentId = null;
            try {
                Bundle bundle = getIntent().getExtras();
                if(bundle != null)
                    travelSegmentId = bundle.getString(getString(R.string.travelsegment_key));
            }
            catch(Exception ex) {
                Log.d("SignedInActivity", "Could not retreive travel segment key");
            }

            // Same pattern as the pairing code: the travel segment page and the More selection are
            // used only when the extra is present.
            if (travelSegmentId != null) {
                bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                setCheckable(bottomNavigationViewLeft, false);
                setCheckable(bottomNavigationViewRight, true);
                selectedNavItemId = R.id.action_more;
                bottomNavigationViewRight.setSelectedItemId(selectedNavItemId);
                MoreChildTravelBookingsFragment moreChildTravelBookingsFragment = new MoreChildTravelBookingsFragment();

                rootFragment = moreChildTravelBookingsFragment.newInstance(travelSegmentId);
            }
            else {
                rootFragment = new HomeFragment().newInstance(designs, features, false);
            }

            onPushNoBackStack(rootFragment);
        }
        else if(action == 7) {// openChataccess
            RootFragment rootFragment = null;

            String chatAccessId = null;
            try {
                Bundle bundle = getIntent().getExtras();
                if(bundle != null)
                    chatAccessId = bundle.getString(getString(R.string.chataccess_key));
            }
            catch(Exception ex) {
                Log.d("SignedInActivity", "Could not retreive chat access key");
            }

            // Same pattern again for the chat access id, which opens the messaging page.
            if (chatAccessId != null) {
                bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                setCheckable(bottomNavigationViewLeft, false);
                setCheckable(bottomNavigationViewRight, true);
                selectedNavItemId = R.id.action_more;
                bottomNavigationViewRight.setSelectedItemId(selectedNavItemId);
                MoreChildMessagingFragment moreChildMessagingFragment = new MoreChildMessagingFragment();

                rootFragment = moreChildMessagingFragment.newInstance(chatAccessId);
            }
            else {
                rootFragment = new HomeFragment().newInstance(designs, features, false);
            }

            onPushNoBackStack(rootFragment);
        }
        else if(action == 8) {// trackingOnRegionChange
            Boolean trackingOnRegionChange = false;

            try {
                Bundle bundle = getIntent().getExtras();
                if(bundle != null) {
                    // getBoolean returns false when the key is absent, so a missing extra means
                    // tracking is not requested.
                    trackingOnRegionChange = bundle.getBoolean(getString(R.string.tracking_on_region_change_key));
                    // Removed after reading, so any later read of this intent gets false instead
                    // of turning tracking on again.
                    getIntent().removeExtra(getString(R.string.tracking_on_region_change_key));
                }
            }
            catch(Exception ex) {
                Log.d("SignedInActivity", "Could not retreive tracking On Region Change Key");
            }

            onPushNoBackStack(new HomeFragment().newInstance(designs, features, trackingOnRegionChange));
        }
        else {// Default
            onPushNoBackStack(new HomeFragment().newInstance(designs, features, false));
        }
    }

    /**
     * Returns true only when the service preference is on, location services are on and location
     * permission is granted. Always-on permission is also required unless bFromCheckIn is set.
     * With the service off or location services off, it shows the settings dialog with text chosen
     * by bFromCheckIn and returns false. A missing permission shows the disclosure and returns
     * false.
     */
    public static boolean checkLocationAndService(FragmentManager fragmentManager, Context context, Boolean bFromCheckIn) {
        String title = "";
        String message = "";
        Boolean boolSettings = false;
        Boolean boolLocation = false;

        if(Utils.getBooleanFromPref(context, context.getString(R.string.service_key))) {
            if (!Utils.locationServicesSettingGranted(context)) {
                title = context.getString(R.string.infodialog_title);
                message = context.getString(R.string.location_service_disabled_confirm_text);
                if (bFromCheckIn) {
                    title = context.getString(R.string.home_checkin_button_failed);
                    message = context.getString(R.string.location_service_disabled_confirm_text_checkin);
                }
                // Only this branch sets a flag, so OK opens the location settings. In the
                // service-off branch both flags are false and OK only closes the dialog.
                boolLocation = true;
                boolSettings = false;
            } else {
                // if Fine and Coarse location are granted or not
                if (!Utils.locationPermissionGranted(context)) {
                    showLocationDisclosure(fragmentManager, context);
                    return false;
                }

                // If not always on, filter to request always on if not force location
                if(!Utils.locationAlwaysPermissionGranted(context)) {
                    // From check-in, foreground permission is enough and true is returned.
                    // Otherwise the disclosure is shown to ask for the always-on level and false
                    // is returned.
                    if(!bFromCheckIn)
                        showLocationDisclosure(fragmentManager, context);
                    else
                        return true;
                    return false;
                }

                return true;
            }
        }
        else {
            title = context.getString(R.string.infodialog_title);
            message = context.getString(R.string.service_disabled_confirm_text);
            if (bFromCheckIn) {
                title = context.getString(R.string.home_checkin_button_failed);
                message = context.getString(R.string.service_disabled_confirm_text_checkin);
            }
            boolLocation = false;
            boolSettings = false;
        }
        // Reached only from the two disabled cases; every granted path has already returned.
        showSettingsDialog(context, title, message, boolSettings, boolLocation);

        return false;
    }

    /**
     * Runs once, from the callback that sets the layout. It binds the views, styles both bars,
     * installs the three listeners and opens the start page.
     */
    private void initViews() {
        ButterKnife.bind(this);

        bottomNavigationViewLeft.enableAnimation(false);
        bottomNavigationViewLeft.enableShiftingMode(false);
        bottomNavigationViewLeft.enableItemShiftingMode(false);
        bottomNavigationViewLeft.setTextVisibility(true);
        resizeNavIcons(bottomNavigationViewLeft);
        bottomNavigationViewLeft.getBottomNavigationItemView(1);
        // The listener is attached only after this line, so selecting home here checks the item
        // without pushing a page. showInitialPage pushes the real first page.
        bottomNavigationViewLeft.setSelectedItemId(R.id.action_home);
        selectedNavItemId = R.id.action_home;
        bottomNavigationViewLeft.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Runs for taps and for every setSelectedItemId on the left bar. The middle image
                // and checkable states are reset before any early return, and returning true shows
                // the item as checked.
                int id = item.getItemId();
                bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                setCheckable(bottomNavigationViewLeft, true);
                setCheckable(bottomNavigationViewRight, false);

                RootFragment rootFragment = null;
                if (id == R.id.action_home) {
                    // Selecting the page already shown changes nothing further; the page is not
                    // rebuilt.
                    if(selectedNavItemId == R.id.action_home) return true;
                    selectedNavItemId = R.id.action_home;

                    Sytalin.addAnalytics(getApplicationContext(), "home.open", new JSONObject());
                    HomeFragment homeFragment = new HomeFragment();
                    rootFragment = homeFragment.newInstance(designs, features, false);
                }
                else if (id == R.id.action_feed) {
                    if(selectedNavItemId == R.id.action_feed) return true;
                    selectedNavItemId = R.id.action_feed;

                    // In the medical layout the feed slot opens the POI page instead of the feed.
                    if(medicalMode) {
                        Sytalin.addAnalytics(getApplicationContext(), "poi.open", new JSONObject());
                        rootFragment = new MoreChildPoiFragment().newInstance(false, false);
                    }
                    else {
                        Sytalin.addAnalytics(getApplicationContext(), "alert.local.open", new JSONObject());
                        FeedFragment feedFragment = new FeedFragment();
                        rootFragment = feedFragment;
                    }
                }

                // any other item resets to home
                if(rootFragment == null) {
                    // For any other left id, home is stored before setSelectedItemId. The nested
                    // listener call then sees the home id and returns early, so home is pushed
                    // only once, below.
                    selectedNavItemId = R.id.action_home;
                    bottomNavigationViewLeft.setSelectedItemId(selectedNavItemId);
                    rootFragment = new HomeFragment().newInstance(designs, features, false);
                }

                onPushNoBackStack(rootFragment);
                return true;
            }
        });

        // Opens the assistance dialog with POI assistance off. Taps at 5000 ms and 5800 ms drop
        // the second; lastClickTime becomes 5800, so a third tap at 6500 is also dropped because
        // 700 is not over 1000.
        bottomNavigationViewMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime > 1000) {
                    Sytalin.addAnalytics(getApplicationContext(), "assistance.open", new JSONObject());
                    AssistanceFragment assistanceFragment = new AssistanceFragment().newInstance(true, designs, false);
                    assistanceFragment.show(getSupportFragmentManager(), "assistance");
                }
                lastClickTime = now;
            }
        });

        bottomNavigationViewRight.enableAnimation(false);
        bottomNavigationViewRight.enableShiftingMode(false);
        bottomNavigationViewRight.enableItemShiftingMode(false);
        bottomNavigationViewRight.setTextVisibility(true);
        resizeNavIcons(bottomNavigationViewRight);
        // The right bar starts with no checkable items, so none of them looks selected while a
        // left page is shown.
        setCheckable(bottomNavigationViewRight, false);
        bottomNavigationViewRight.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The return value decides whether the tapped item is shown checked. Country and
                // unknown ids fall through to the shared ending at the bottom.
                int id = item.getItemId();

                if (id == R.id.action_country) {
                    if(selectedNavItemId == R.id.action_country) return true;
                    selectedNavItemId = R.id.action_country;

                    Sytalin.addAnalytics(getApplicationContext(), "country.open", new JSONObject());
                    // With no stored region, the country chooser opens as a dialog and the current
                    // page stays. Otherwise CountryFragment replaces the page. In both cases the
                    // country id is stored.
                    String country = Utils.getStringFromPref(getApplicationContext(), getString(R.string.selectedregion_key));
                    if(country.length() == 0) {
                        ChooseCountryFragment chooseCountryFragment = new ChooseCountryFragment().newInstance(getApplicationContext(), false);
                        chooseCountryFragment.show(getSupportFragmentManager(), chooseCountryFragment.getTag());
                    }
                    else {
                        CountryFragment countryFragment = new CountryFragment();
                        onPushNoBackStack(countryFragment);
                    }
                }
                else if (id == R.id.action_more) {
                    // A selection of More while its id is stored clears the id to -1 and returns
                    // true. selectMoreItem and openStartPage reach this branch on purpose, so the
                    // item is checked without the sheet, and the next real tap opens it.
                    if(selectedNavItemId == R.id.action_more) {
                        selectedNavItemId = -1;
                        return true;
                    }

                    // ignore repeated taps within a second
                    final long now = SystemClock.elapsedRealtime();
                    if (now - lastClickTime > 1000) {
                        MoreFragment moreFragment = new MoreFragment();
                        moreFragment.show(getSupportFragmentManager(), moreFragment.getTag());
                    }
                    lastClickTime = now;
                    // Returning false leaves More unchecked and skips the code below. The page and
                    // bar state stay as they are while the sheet is up, and selectedNavItemId is
                    // not changed.
                    return false;
                }
                else {
                    // Home is stored before setSelectedItemId, so the left listener that this call
                    // runs returns early, and home is pushed once, on the next lines.
                    selectedNavItemId = R.id.action_home;
                    setCheckable(bottomNavigationViewLeft, true);
                    setCheckable(bottomNavigationViewRight, false);
                    bottomNavigationViewLeft.setSelectedItemId(selectedNavItemId);
                    HomeFragment homeFragment = new HomeFragment();
                    onPushNoBackStack(homeFragment.newInstance(designs, features, false));
                }

                bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                setCheckable(bottomNavigationViewLeft, false);
                setCheckable(bottomNavigationViewRight, true);

                return true;
            }
        });

        // Runs last, after all listeners exist, because openStartPage relies on setSelectedItemId
        // running them.
        showInitialPage();
    }

    /**
     * Called at the end of every onResume to act on an intent delivered through onNewIntent. Only
     * actions 3, 4, 6, 7 and 8 are handled here. The action is rewritten to 2 before opening, so
     * later resumes do not open the page again, and an exception is swallowed.
     */
    private void handleIntentAction() {
        // Before initViews the views are unbound; showInitialPage opens the page then.
        if (bottomNavigationViewMiddle == null)
            return;
        try {
            Bundle bundle = getIntent().getExtras();
            // getInt returns 0 for a missing key, and 0 is not in the list below; an intent with
            // no extras gives 2, which is not in the list either.
            int action = (bundle != null) ? bundle.getInt(getString(R.string.signedin_action)) : 2;
            if (action == 3 || action == 4 || action == 6 || action == 7 || action == 8) {// actions that open a specific page
                getIntent().putExtra(getString(R.string.signedin_action), 2);

                openStartPage(action);
            }
        }
        catch(Exception ex) {

        }
    }

    /**
     * Opens the page for the launch intent's action. Any exception, whether from reading extras or
     * from inside openStartPage, falls back to home with code 2.
     */
    private void showInitialPage() {
        try {
            Bundle bundle = getIntent().getExtras();
            int action = (bundle != null) ? bundle.getInt(getString(R.string.signedin_action)) : 2;

            openStartPage(action);
        }
        catch(Exception ex) {
            // Show Home fragment
            openStartPage(2);
        }
    }

    /**
     * First-start defaults: consent, service and exact positioning on, tracking method PRECISE,
     * and firsttimestart_key false.
     */
    private void saveDefaultPrefs() {
        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.consent_to_service_key), true);
        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.service_key), true);
        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.exact_positioning_key), true);
        Utils.saveStringToPref(getApplicationContext(), getString(R.string.tracking_method_key), Configuration.TrackingMethod.PRECISE.name());
        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.firsttimestart_key), false);
    }

    /**
     * Sets checkable on every item of a bar. The activity toggles the two bars in opposite
     * directions so that only one bar holds the selection at a time.
     */
    public static void setCheckable(BottomNavigationView bottomNavigationView, boolean status) {
        Menu menu = bottomNavigationView.getMenu();
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setCheckable(status);
        }
    }

    /**
     * Shows the text from Utils.readDisclaimerText in a dialog that only OK can close, and OK just
     * dismisses it.
     */
    void showPoiDisclaimer(final Context context) {
        // setup dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.poi_disclamer);
        builder.setMessage(Utils.readDisclaimerText(context));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        builder.create().show();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Uses base for the preference read because the activity's own context is not attached
        // until super.attachBaseContext runs. A null or empty code is replaced by "en".
        String selectedCode = Utils.getStringFromPref(base, base.getString(R.string.default_language_code_key));
        if(selectedCode == null || selectedCode.length() == 0)
            Utils.saveStringToPref(base, base.getString(R.string.default_language_code_key), "en");
        super.attachBaseContext(base);
    }

    /**
     * Runs on first start from onResume. It writes the defaults and shows the POI disclaimer only
     * when the show_poi_disclaimer integer resource equals 1.
     */
    void registerMessagingToken() {
        saveDefaultPrefs();

        int showPoiDisclaimer = getResources().getInteger(R.integer.show_poi_disclaimer);
        if(showPoiDisclaimer == 1)
            showPoiDisclaimer(this);

        resumeCounter = 5; // Do auto location and service disclaimer request
    }

    /**
     * Saves emergency mode in prefs and blinks the middle image once a second for the given
     * minutes. For 3 minutes, 180000 ms gives about 180 ticks, alternating the two drawables. The
     * views can still be unbound when onResume calls this, so every image update checks for null.
     */
    public void emergencyModeStart(int minutes) {
        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.emergency_mode_activated), true);

        if(emergencyTimer != null) {
            emergencyTimer.cancel();
        }

        if (bottomNavigationViewMiddle != null)
            bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
        // Reset so the first tick shows the unselected drawable.
        assistanceIconFrame = 1;

        emergencyTimer = new CountDownTimer(minutes * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (bottomNavigationViewMiddle != null)
                switch(assistanceIconFrame)
                {
                    case 1:
                        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                        break;
                    case 2:
                        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance);
                        break;
                }
                // Frame 1 becomes 2; frame 2 becomes 3, and 3 mod 3 is 0, which is mapped back to
                // 1. The drawable therefore swaps on every tick.
                assistanceIconFrame++;
                assistanceIconFrame = assistanceIconFrame % 3;
                if(assistanceIconFrame == 0)
                    assistanceIconFrame = 1;
            }

            // The emergency pref is not cleared on finish, so the next online onResume asks the
            // server for the status again.
            public void onFinish() {
                if (bottomNavigationViewMiddle != null)
                    bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
            }
        };
        emergencyTimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every result to each fragment currently in the support fragment manager. Each
        // fragment sees all request codes, including ones it did not start.
        List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragmentsList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the SytalinPro fetch, independent of its outcome.
        ConnectionHandler connectionHandler = new ConnectionHandler(this);
        connectionHandler.execute();

        // Get Sytalin.Pro features and designs change layout based on logic from that,
        // need to be retrieved before interacting with UI to make sure that correct layout is loaded
        SytalinPro.getFeatures(getApplicationContext())
            .done(new DoneCallback<SytalinPro.Feature[]>() {
                @Override
                public void onDone(final SytalinPro.Feature[] features) {
                    // Design fetching starts only after features succeed, so a features failure
                    // skips designs entirely.
                    SignedInActivity.features = features;
                    SytalinPro.getDesign(getApplicationContext())
                            .done(new DoneCallback<SytalinPro.Design[]>() {
                                @Override
                                public void onDone(final SytalinPro.Design[] designs) {
                                    SignedInActivity.designs = designs;
                                    // Every design is scanned with no early exit; when several
                                    // co-branding entries match, the last setTheme call wins.
                                    for(SytalinPro.Design design : designs) {
                                        Log.d("SignedInActivity", design.toString());
                                        // The null check on getDataString comes before equals, so
                                        // an entry without data is skipped.
                                        if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoi"))
                                            medicalMode = true;

                                        // Call to apply style chosen from xml
                                        if(design.mDesignType == SytalinPro.DesignType.COBRANDING && design.getDataString() != null && design.getDataString().equals("inkerman"))
                                            setTheme(R.style.FullscreenTheme_CoBrandingSupport_Inkerman);
                                        // setTheme runs before setContentView below, so the chosen
                                        // theme is in place when the layout is inflated.
                                        if(design.mDesignType == SytalinPro.DesignType.COBRANDING && design.getDataString() != null && design.getDataString().equals("rabobank"))
                                            setTheme(R.style.FullscreenTheme_CoBrandingSupport_Rabobank);
                                        if(design.mDesignType == SytalinPro.DesignType.COBRANDING && design.getDataString() != null && design.getDataString().equals("seguros"))
                                            setTheme(R.style.FullscreenTheme_CoBrandingSupport_Seguros);
                                    }

                                    // Medical layout only if some MODE design asked for
                                    // medicalpoi; otherwise the standard layout.
                                    int nResourceID = R.layout.activity_signedin;
                                    if(medicalMode)
                                        nResourceID = R.layout.activity_signedin_medical;

                                    setContentView(nResourceID);
                                    initViews();
                                }
                            })
                            .fail(new FailCallback<Sytalin.Error>() {
                                @Override
                                public void onFail(final Sytalin.Error error) {
                                    Log.e("SignedInActivity", "Sytalin.Pro getDesign failed: " + error.getMessage(getApplicationContext()));
                                    // Design fetch failed: the features are kept, medicalMode
                                    // stays false, and the standard layout is used with no
                                    // co-branding theme.
                                    setContentView(R.layout.activity_signedin);
                                    initViews();
                                }
                            });
                }
            })
            .fail(new FailCallback<Sytalin.Error>() {
                @Override
                public void onFail(final Sytalin.Error error) {
                    Log.e("SignedInActivity", "Sytalin.Pro getFeatures failed: " + error.getMessage(getApplicationContext()));
                    // Both success paths and both failure paths set one layout and call initViews
                    // once, so the views are bound on every outcome.
                    setContentView(R.layout.activity_signedin);
                    initViews();
                }
            });
    }

    @Override
    public void onDestroy()
    {
        // Stopping the timer keeps further ticks from touching this instance's image; the image is
        // then set back to unselected.
        super.onDestroy();

        if(emergencyTimer != null)
            emergencyTimer.cancel();

        if (bottomNavigationViewMiddle != null)
            bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only the stored intent is replaced. The onResume that follows reads it in
        // handleIntentAction.
        if (intent != null)
            setIntent(intent);
    }

    @Override
    public void onPush(String title, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds a back stack entry named by title, so Back returns to the previous page.
        fragmentTransaction.addToBackStack(title);
        fragmentTransaction.replace(R.id.content_mainactivty, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onPushNoBackStack(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // No back stack entry, so Back does not step through bar switches or start pages.
        fragmentTransaction.replace(R.id.content_mainactivty, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First start writes the defaults and primes the counter; later resumes count toward the
        // periodic location check.
        if(Utils.checkFirstTimeStart(getApplicationContext(), getString(R.string.firsttimestart_key)))
        {
            registerMessagingToken(); // If first start of the application
        }
        else{
            // Right after first start the counter is 5, so the first later resume runs the check.
            // The counter then becomes 1, and the check runs again five resumes later.
            if(resumeCounter == 5)  { // Every 5 resume
                checkLocationAndService(getSupportFragmentManager(), this, false);
                resumeCounter = 0;
            }
            resumeCounter = resumeCounter + 1;
        }

        // When the SDK reports no registration, the launch activity is started and this one
        // finishes. There is no return, so the rest of onResume still runs.
        if(!Sytalin.isRegistered(getApplicationContext())) {
            Context context = getApplicationContext();
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
            finish();
        }

        // restart the application if the design mode or co-branding changed
        SytalinPro.getDesign(getApplicationContext())
                .done(new DoneCallback<SytalinPro.Design[]>() {
                    @Override
                    public void onDone(final SytalinPro.Design[] designs) {
                        // The refreshed designs replace the stored ones for pages built later.
                        // Each MODE and COBRANDING value is compared with the one saved in prefs:
                        // a missing or empty saved value is just filled in, and a different one is
                        // saved and the app is relaunched so onCreate rebuilds the layout and
                        // theme.
                        SignedInActivity.designs = designs;
                        for(SytalinPro.Design design : designs) {
                            Log.d("SignedInActivity", design.toString());
                            if(design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null) {
                                String modeDesign = Utils.getStringFromPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_mode_key));
                                if(modeDesign != null && modeDesign.length() != 0) {
                                    if(!modeDesign.equals(design.getDataString())) {
                                        // Refresh restart
                                        Utils.saveStringToPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_mode_key), design.getDataString());
                                        // The new value was saved just before this, so the
                                        // relaunched activity finds a match and does not relaunch
                                        // again.
                                        Context context = getApplicationContext();
                                        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mStartActivity);
                                        finish();
                                    }
                                }
                                else {
                                    Utils.saveStringToPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_mode_key), design.getDataString());
                                }
                            }
                            if(design.mDesignType == SytalinPro.DesignType.COBRANDING && design.getDataString() != null) {
                                String cobrandDesign = Utils.getStringFromPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_cobranding_key));
                                if(cobrandDesign != null && cobrandDesign.length() != 0) {
                                    if(!cobrandDesign.equals(design.getDataString())) {
                                        // Refresh restart
                                        Utils.saveStringToPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_cobranding_key), design.getDataString());
                                        // Same relaunch as for the mode value, driven here by the
                                        // co-branding value.
                                        Context context = getApplicationContext();
                                        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mStartActivity);
                                        finish();
                                    }
                                }
                                else {
                                    Utils.saveStringToPref(getApplicationContext(), getApplicationContext().getString(R.string.appdesign_cobranding_key), design.getDataString());
                                }
                            }
                        }
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(final Sytalin.Error error) {
                        Log.e("SignedInActivity", "Sytalin.Pro getDesign failed: " + error.getMessage(getApplicationContext()));
                    }
                });

        // If in emergency mode check if lost or enable timer again
        if(Utils.getBooleanFromPref(getApplicationContext(), getString(R.string.emergency_mode_activated)) && Utils.isOnline(getApplicationContext())) {
            // Runs only when emergency mode is saved and the device is online. Only the first
            // entry is examined: active and unresolved restarts the blink for its remaining
            // minutes, and anything else clears the pref and the timer. An empty list changes
            // nothing.
            Sytalin.getEmergencyStatus(getApplicationContext())
                    .done(new DoneCallback<EmergencyStatus[]>() {
                        @Override
                        public void onDone(final EmergencyStatus[] emergencies) {
                            if (emergencies.length > 0) {
                                if (emergencies[0].isActive(getApplicationContext()) && !emergencies[0].getResolved()) {
                                    // For example, 12 minutes left restarts the countdown at
                                    // 720000 ms; emergencyModeStart cancels any timer still
                                    // running first.
                                    emergencyModeStart(emergencies[0].getMinutesLeft(getApplicationContext()));
                                }
                                else //NOTE: There should only be one emergency anyway
                                {
                                    Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.emergency_mode_activated), false);
                                    if(emergencyTimer != null)
                                        emergencyTimer.cancel();
                                    if (bottomNavigationViewMiddle != null)
                                        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
                                }
                            }
                        }
                    })
                    .fail(new FailCallback<Sytalin.Error>() {
                        @Override
                        public void onFail(final Sytalin.Error error) {
                            Log.e("SignedInActivity", "getEmergencyStatus getDesign failed: " + error.getMessage(getApplicationContext()));
                        }
                    });
        }

        // Runs last, after the checks above. Before initViews it returns at once, because
        // showInitialPage handles the intent then.
        handleIntentAction();
    }

    /**
     * Same as the middle image tap, but the caller decides whether POI assistance is allowed.
     */
    public void selectAssistanceItem(boolean isPoiAssistanceAllowed) {
        final long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime > 1000) {
            Sytalin.addAnalytics(getApplicationContext(), "assistance.open", new JSONObject());
            AssistanceFragment assistanceFragment = new AssistanceFragment().newInstance(true, designs, isPoiAssistanceAllowed);
            assistanceFragment.show(getSupportFragmentManager(), "assistance");
        }
        lastClickTime = now;
    }

    public void selectFeedItem() {
        // The feed id is stored before setSelectedItemId so the left listener returns early and
        // this method does the push. Unlike a bar tap, it always opens FeedFragment, even in
        // medical mode.
        selectedNavItemId = R.id.action_feed;

        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
        setCheckable(bottomNavigationViewLeft, true);
        setCheckable(bottomNavigationViewRight, false);
        bottomNavigationViewLeft.setSelectedItemId(R.id.action_feed);
        FeedFragment feedFragment = new FeedFragment();
        onPushNoBackStack(feedFragment);
    }

    public void selectHomeItem() {
        // Same pattern for home, built with the stored designs and features.
        selectedNavItemId = R.id.action_home;

        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
        setCheckable(bottomNavigationViewLeft, true);
        setCheckable(bottomNavigationViewRight, false);
        bottomNavigationViewLeft.setSelectedItemId(R.id.action_home);
        HomeFragment homeFragment = new HomeFragment();
        onPushNoBackStack(homeFragment.newInstance(designs, features, false));
    }

    /**
     * Moves the selection to More without pushing a page; callers push their own. The right
     * listener run by setSelectedItemId sees the More id already stored, sets it to -1 and returns
     * true, so the item is checked and the sheet stays closed.
     */
    public void selectMoreItem() {
        selectedNavItemId = R.id.action_more;

        bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
        setCheckable(bottomNavigationViewLeft, false);
        setCheckable(bottomNavigationViewRight, true);
        bottomNavigationViewRight.setSelectedItemId(R.id.action_more);
    }

    public void selectPOIItem() {
        // In medical mode the POI page sits on the left feed slot. Otherwise it is built with true
        // as the first argument and the More item is checked.
        if(medicalMode) {
            selectedNavItemId = R.id.action_feed;

            bottomNavigationViewMiddle.setImageResource(R.drawable.assistance_unselect);
            setCheckable(bottomNavigationViewLeft, true);
            setCheckable(bottomNavigationViewRight, false);
            bottomNavigationViewLeft.setSelectedItemId(R.id.action_feed);
            onPushNoBackStack(new MoreChildPoiFragment().newInstance(false, false));
        }
        else {
            onPushNoBackStack(new MoreChildPoiFragment().newInstance(true, false));

            selectMoreItem();
        }
    }

    public void updateTrackLock() {
        // Looks for an exact HomeFragment class among the top-level fragments and updates only the
        // first one found. Nothing happens when home is not shown.
        List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragmentsList) {
            if(fragment.getClass().equals(HomeFragment.class)) {
                HomeFragment homeFragment = (HomeFragment) fragment;
                homeFragment.setTrackLock(getApplicationContext());
                break;
            }
        }
    }
}
