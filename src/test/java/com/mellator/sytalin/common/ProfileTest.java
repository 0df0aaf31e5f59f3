/*
 * Signs in a fresh account per test instance, opens More › Profile and edits the account through
 * its dialogs. profile applies an optional shape to the sign-in data, then waits until account
 * returns the first child fragment's view. submit presses the open dialog's submit button and
 * waits for the given text in a freshly looked-up view, so tests reassign account after each
 * submit. Where storage matters, values are also read back from the SDK.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile (More › Profile): the account, its edits, the password and the customer group. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class ProfileTest {

    /**
     * JUnit creates a new instance for each test method, so this field gives every test its own
     * address.
     */
    private final String email = "p" + System.nanoTime() + "@corp.example";

    /** The account screen of the profile, once it has loaded. */
    private View profile(App.Shape shape) throws Exception {
        Activity app = App.signedInAs(email, shape);
        App.more(app, "Profile");
        App.until(() -> account(app) != null);
        return account(app);
    }

    private static View account(Activity app) {
        Fragment profile = App.fragmentIn(app, R.id.content_mainactivty);
        // Returns null until the profile fragment, its view and its first child all exist, so
        // App.until can poll it while the screen is still being built.
        if (profile == null || profile.getView() == null || profile.getChildFragmentManager().getFragments().isEmpty()) return null;
        return profile.getChildFragmentManager().getFragments().get(0).getView();
    }

    private static View dialog() {
        return App.dialog().getWindow().getDecorView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Submits the open form and waits for the profile to show the text. */
    private static View submit(Activity app, String shows) throws Exception {
        dialog().findViewById(R.id.submit_btn).performClick();
        // account is looked up again on every check because the view after a save may not be the
        // one that was clicked.
        App.until(() -> account(app) != null && App.find(account(app), shows) != null);
        return account(app);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheAccountAndSavesNameAddressAndWork() throws Exception {
        View account = profile(null);
        Activity app = (Activity) account.getContext();
        assertEquals(email, text(account, R.id.my_email_title));
        assertEquals(View.GONE, account.findViewById(R.id.passport_section).getVisibility()); // hidden by the subscription

        account.findViewById(R.id.my_name_top).performClick();
        App.idle(300);
        type(dialog(), R.id.firstname, "Ann");
        type(dialog(), R.id.lastname, "Lee");
        account = submit(app, "Ann Lee");

        account.findViewById(R.id.my_address_top).performClick();
        App.idle(300);
        type(dialog(), R.id.address1, "Vasagatan 1");
        type(dialog(), R.id.zip, "11120");
        type(dialog(), R.id.city, "Stockholm");
        account = submit(app, "Vasagatan 1");
        // The address shows as one text with a line per field, in entry order: street, zip, then
        // city.
        assertEquals("Vasagatan 1\n11120\nStockholm", text(account, R.id.my_address_title));

        account.findViewById(R.id.my_work_top).performClick();
        App.idle(300);
        type(dialog(), R.id.jobtitle, "Engineer");
        type(dialog(), R.id.department, "Field operations");
        account = submit(app, "Engineer");
        // Saving the work section leaves the name saved earlier in place.
        assertEquals("Engineer\nField operations", text(account, R.id.my_work_title));
        assertEquals("Ann Lee", text(account, R.id.my_name_title));

        account.findViewById(R.id.my_user_phone).performClick(); // the phone number is changed in the registration
        // The phone row does not edit in place. It starts registration, which the test expects
        // with RegistrationAction 5.
        assertEquals(5, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("RegistrationAction", 0));
    }

    @Test
    public void aSubscriptionCanHideTheUserDetailsLeavingTheDevicePhone() throws Exception {
        // A profile feature with hideUserDetails set hides the email and name sections. The device
        // phone row still shows, with its not-set text.
        View account = profile(data -> data.put("appfeatures", new org.json.JSONArray()
                .put(new JSONObject().put("profile", new JSONObject().put("hideUserDetails", true)))));
        assertEquals(View.GONE, account.findViewById(R.id.email_section).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.name_section).getVisibility());
        assertTrue(account.findViewById(R.id.my_device_phone).isShown());
        assertEquals(account.getContext().getString(R.string.profile_no_device_phone_set), text(account, R.id.my_device_phone_title));
    }

    @Test
    public void thePassportNumberAndCustomFieldsAreSavedWhenTheSubscriptionShowsThem() throws Exception {
        // An empty hiddenUserFields object hides no field, so the passport and custom fields
        // appear.
        View account = profile(data -> data.put("hiddenUserFields", new JSONObject()));
        Activity app = (Activity) account.getContext();
        account.findViewById(R.id.my_passport_top).performClick();
        App.idle(300);
        type(dialog(), R.id.passportnumber, "AB1234567");
        account = submit(app, "AB1234567");

        // The custom field is opened by tapping its label, Employee number, rather than by id.
        App.tap(account, "Employee number");
        type(dialog(), R.id.customfield, "E-1042");
        account = submit(app, "E-1042");
        assertEquals("AB1234567", text(account, R.id.my_passport_title));
    }

    @Test
    public void anEditFormOpenWhenTheScreenTurnsClosesAndTheAppGoesOn() throws Exception {
        View account = profile(data -> data.put("hiddenUserFields", new JSONObject()));
        Activity app = (Activity) account.getContext();
        // The 0 entry stands for the custom field, which has no fixed id and is opened by its
        // label.
        for (int section : new int[] {R.id.my_name_top, R.id.my_address_top, R.id.my_passport_top, 0}) {
            if (section == 0) {
                App.tap(account, "Employee number"); // a custom field
            } else {
                account.findViewById(section).performClick();
                App.idle(300);
            }
            assertTrue(App.dialog().isShowing());
            app = App.recreate(app);
            // After recreation no MoreChildProfileChildAccountUpdate fragment may be restored, so
            // the edit form closes instead of coming back.
            assertTrue(((androidx.fragment.app.FragmentActivity) app).getSupportFragmentManager().getFragments().stream()
                    .noneMatch(f -> f.getClass().getSimpleName().startsWith("MoreChildProfileChildAccountUpdate")));
            App.more(app, "Profile");
            // shown copies app into an effectively final local that the lambda can capture, since
            // app is reassigned each round.
            Activity shown = app;
            App.until(() -> account(shown) != null);
            account = account(app);
        }
    }

    @Test
    public void genderAndResidenceAreChosenFromTheirLists() throws Exception {
        View account = profile(null);
        account.findViewById(R.id.my_gender_top).performClick();
        App.idle(300);
        App.tap(dialog(), "Female");
        // The wait needs both the new text and the row being shown before the gender choice counts
        // as applied.
        App.until(() -> text(account, R.id.my_gender_title).equals("Female") && account.findViewById(R.id.my_gender_title).isShown());

        account.findViewById(R.id.my_residence_top).performClick();
        App.idle(300);
        App.tap(dialog(), "Sweden");
        App.until(() -> text(account, R.id.my_residence_title).equals("Sweden") && account.findViewById(R.id.my_residence_title).isShown());
        // The saved gender and country are read back from the SDK, proving they were stored and
        // not only displayed.
        SytalinPro.UserDetails saved = (SytalinPro.UserDetails) Sdk.settle(SytalinPro.getUserDetails(account.getContext()));
        assertEquals("Female", saved.mGender);
        assertEquals("Sweden", saved.mCountry);
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOneAndAMatchingNewOne() throws Exception {
        View account = profile(null);
        Activity app = (Activity) account.getContext();
        assertTrue(account.findViewById(R.id.my_password).isShown()); // the passport number is hidden, the password is not
        account.findViewById(R.id.my_password).performClick();
        App.idle(300);
        View form = dialog();
        // Each submit trips one check in turn: empty old password, too-short new password, then a
        // confirmation mismatch. Each error sits on its own TextInputLayout.
        form.findViewById(R.id.submit_btn).performClick();
        assertEquals(app.getString(R.string.invalid_old_password), ((TextInputLayout) form.findViewById(R.id.ti_oldpassword)).getError());
        type(form, R.id.oldpassword, "travel-safe-1");
        type(form, R.id.password, "short");
        form.findViewById(R.id.submit_btn).performClick();
        assertEquals(app.getString(R.string.invalid_password), ((TextInputLayout) form.findViewById(R.id.ti_password)).getError());
        type(form, R.id.password, "Safe-Trips-2031");
        type(form, R.id.password_confirm, "Safe-Trips-2013");
        form.findViewById(R.id.submit_btn).performClick();
        assertEquals(app.getString(R.string.invalid_password_mismatch), ((TextInputLayout) form.findViewById(R.id.ti_password_confirm)).getError());

        // A wrong old password passes the form's checks and is refused by the server. The refusal
        // opens a new dialog, so the wait ends once App.dialog no longer returns the form's
        // window.
        type(form, R.id.oldpassword, "travel-safe-0");
        type(form, R.id.password_confirm, "Safe-Trips-2031");
        form.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.dialog().getWindow().getDecorView() != form);
        assertTrue(App.texts(dialog()).contains("Error"));
        // Dismissing the error leaves the form in place, so the correct old password can be tried
        // on the same form.
        App.dialog().dismiss();

        type(form, R.id.oldpassword, "travel-safe-1");
        form.findViewById(R.id.submit_btn).performClick();
        // The form detaches once the change succeeds. After the backend's e-mail link is clicked,
        // the new password signs in and the old one gives INVALID_CREDENTIALS.
        App.until(() -> !form.isAttachedToWindow());
        backend.Backend.get().clickEmailLink(email);
        assertTrue(Sdk.settle(SytalinPro.loginWithEmailAndPassword(app, email, "Safe-Trips-2031")) instanceof SytalinPro.UserDetails);
        assertEquals(Sytalin.Error.Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.loginWithEmailAndPassword(app, email, "travel-safe-1")));
    }

    @Test
    public void theCustomerGroupIsChangedWhenTheSubscriptionAllowsIt() throws Exception {
        View account = profile(null);
        // The default account shows grp-staff. Choosing Guests must store grp-guests in the SDK
        // configuration, not only in the title.
        assertEquals("grp-staff", text(account, R.id.my_customergroup_title));
        account.findViewById(R.id.my_customergroup).performClick();
        App.idle(300);
        App.tap(dialog(), "Guests");
        App.until(() -> text(account, R.id.my_customergroup_title).equals("grp-guests") && account.findViewById(R.id.my_customergroup_title).isShown());
        assertEquals("grp-guests", ((Configuration) Sdk.settle(Sytalin.getConfiguration(account.getContext()))).mCustomerGroupId);
    }
}
