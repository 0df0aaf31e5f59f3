/*
 * Drives the app's sign-in screens in Robolectric against the Backend. Each test starts from
 * App.boot, and most first register the device with Sdk.registerAsEarlier; the test then launches
 * the app and clicks through its views. Helpers type into fields and read a TextInputLayout's
 * error. accountOnAnotherDevice prepares an account with a validated address while this device
 * holds no subscription, and runSingleSignOnPage acts out the sign-on page by calling the web
 * view's ssoResponse bridge through reflection. The tests check which activity or fragment each
 * step reaches, and whether the SDK then reports the device subscribed.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.mellator.sytalin.common.activities.LoginActivity;
import com.mellator.sytalin.common.activities.RegisterActivity;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.fragment.ForgotPasswordDoneFragment;
import com.mellator.sytalin.common.fragment.ForgotPasswordFragment;
import com.mellator.sytalin.common.fragment.LoginEmailPasswordFragment;
import com.mellator.sytalin.common.fragment.LoginMultiOptionFragment;
import com.mellator.sytalin.common.fragment.LoginSSOFragment;
import com.mellator.sytalin.common.fragment.RegisterPhoneFragment;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

/** Signing in on a device that registered earlier. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    /**
     * Puts text straight into the EditText with this id, with no key events. The cast throws
     * ClassCastException if the id names another kind of view.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the error that validation set on the TextInputLayout with this id. It maps no error to
     * "", so assertEquals compares it with a string resource instead of with null.
     */
    static String fieldError(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? "" : error.toString();
    }

    /**
     * An account with a validated e-mail address on a subscription, made as the app's registration
     * makes it on another device; then this device, registered earlier, with no subscription.
     */
    static String accountOnAnotherDevice(Backend.Subscription subscription) throws Exception {
        // The address takes its domain from the lowercased subscription id, so an id SUB-7 gives
        // an address at sub-7.example. Each test makes its own subscription, so addresses differ
        // between tests and a create is not refused as EMAIL_ALREADY_IN_USE.
        Application app = RuntimeEnvironment.getApplication();
        String email = "anna@" + subscription.id.toLowerCase() + ".example";
        // Subscribes first, because createSubscriptionAccount is given only the context and is
        // made while the device holds this subscription.
        Sdk.settle(Sytalin.subscribeWithKey(app, subscription.id));
        Sdk.settle(SytalinPro.createSubscriptionAccount(app, email, "travel-safe-1", "grp-guests", "en"));
        // Validates the address the way a click on the e-mailed link would, so a later login is
        // not refused as EMAIL_NOT_VERIFIED.
        Backend.get().clickEmailLink(email);
        // Unregistering and then registering again as earlier leaves this device registered with
        // no subscription. The sign-in under test must then reach the subscription through the
        // account.
        Sdk.settle(Sytalin.unregister(app));
        Sdk.registerAsEarlier(app);
        return email;
    }

    /**
     * Plays the browser: loads the single sign-on page the web view was given and runs what its
     * script does, a call of the app's ssoResponse bridge with the JSON it carries.
     */
    static void runSingleSignOnPage(Activity webViewActivity) throws Exception {
        WebView webView = webViewActivity.findViewById(R.id.webView);
        String page;
        // Fetches the URL the web view loaded last, which is the single sign-on page, and reads it
        // whole as UTF-8.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The greedy group runs up to the last "));" on the same line, since . does not match line
        // breaks. For example, postMessage(JSON.stringify({"returnValue":0})); yields
        // {"returnValue":0}.
        Matcher call = Pattern.compile("ssoResponse\\.postMessage\\(JSON\\.stringify\\((.*)\\)\\);").matcher(page);
        // find() must succeed before group(1) is read, or group throws IllegalStateException.
        assertTrue(call.find());
        // Fetches the object the app registered on the web view as ssoResponse. Calling its
        // postMessage with the captured JSON text does what the page's script would do.
        Object bridge = shadowOf(webView).getJavascriptInterface("ssoResponse");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets invoke work even when the bridge's class is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, call.group(1));
    }

    @Test
    public void singleSignOnTakesTheSubscriptionTheOrganisationsPageHandsBack() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        Backend.Subscription subscription = Sdk.newSubscription();
        // The domain matches the address typed below, so that address leads to this subscription's
        // sign-on page.
        subscription.ssoDomain = "corp.example";
        Activity login = App.launch();
        login.findViewById(R.id.sso_btn).performClick();
        App.idle(200);
        type(login, R.id.et_email, "dan@corp.example");
        login.findViewById(R.id.submit_btn).performClick();

        // The path runs from login to the web view, back to a LoginActivity that subscribes with
        // the key it received, and then on to phone registration.
        Activity web = App.follow(login);
        assertTrue(web instanceof WebViewActivity);
        runSingleSignOnPage(web);
        Activity subscribing = App.follow(web);
        assertTrue(subscribing instanceof LoginActivity);
        Activity register = App.follow(subscribing);
        assertTrue(App.fragmentIn(register, R.id.content_register) instanceof RegisterPhoneFragment);
        assertTrue(Sytalin.isSubscribed(register));
    }

    @Test
    public void theLocationDisclosureAsksForTheMissingPermissionsAndCloses() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        FragmentActivity login = (FragmentActivity) App.launch();
        // The disclosure dialog is found by its tag as soon as the app launches.
        DialogFragment disclosure = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("prominent_location_disclosure");
        assertTrue(App.texts(disclosure.getView()).contains(login.getString(R.string.prominent_diclosure_location_part2a)));

        disclosure.getView().findViewById(R.id.accept_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Every entry is 0, which is PackageManager.PERMISSION_GRANTED, so the result reports each
        // requested permission as granted. This matches the grant given to the application on the
        // next line.
        int[] granted = new int[request.requestedPermissions.length];
        shadowOf(login.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is delivered after the application holds the permissions, so checks the
        // callback makes see them as granted.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        App.idle(200);
        // The disclosure closes itself once the result is in, and the SDK then reports no missing
        // permissions.
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("prominent_location_disclosure") == null);
        assertEquals(0, Sytalin.getMissingPermissions(login).length);
    }

    @Test
    public void aForgottenPasswordIsResetByEmail() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        String email = accountOnAnotherDevice(Sdk.newSubscription());
        Activity login = App.launch();
        login.findViewById(R.id.email_pass_btn).performClick();
        App.idle(200);
        login.findViewById(R.id.forgot_password_btn).performClick();
        Activity register = App.follow(login);
        assertTrue(App.fragmentIn(register, R.id.content_register) instanceof ForgotPasswordFragment);

        // A malformed address is refused at the field itself, with the invalid_email error.
        type(register, R.id.et_email, "not an address");
        register.findViewById(R.id.submit_btn).performClick();
        assertEquals(register.getString(R.string.invalid_email), fieldError(register, R.id.ti_email));
        type(register, R.id.et_email, email);
        register.findViewById(R.id.submit_btn).performClick();
        // A valid address of an existing account moves the screen on to ForgotPasswordDoneFragment
        // once the request is answered.
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof ForgotPasswordDoneFragment);
        App.idle(100);
        assertTrue(App.screen(register).contains(register.getString(R.string.forgot_password_sent)));
    }

    @Test
    public void anOldRegistrationIsMigratedAtStart() throws Exception {
        Context app = App.boot();
        Backend.Subscription subscription = Sdk.newSubscription();
        Backend.Registration old = Backend.get().createReceiver("IMEI-355000000000002", subscription.id, "+46701234567");
        // Writes the keys of the old registry. The password entry is the SHA-1 hex of the seed
        // followed by the device id, as Backend.hex computes it.
        app.getSharedPreferences("gws_preferences", Context.MODE_PRIVATE).edit().putString("receiverKey", old.receiverKey)
                .putString("api_password", old.apiPassword).putString("password", Backend.hex("SHA-1", old.passwordHashSeed + old.deviceId))
                .putString("passwordHash", old.passwordHashSeed).putString("sms_password", old.smsPassword).commit();

        // Launching alone migrates the old registration. The app goes straight to
        // SignedInActivity, subscribed, and the old preference file is left empty.
        Activity next = App.launch();
        assertTrue(next instanceof SignedInActivity);
        assertTrue(Sytalin.isSubscribed(app));
        assertTrue(app.getSharedPreferences("gws_preferences", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theLoginOffersEmailSingleSignOnAndRegistration() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        Activity login = App.launch();
        assertTrue(login instanceof LoginActivity);
        // The login opens on the multi-option fragment. Each option below is opened and then left
        // with back.
        assertTrue(App.fragmentIn(login, R.id.content_login) instanceof LoginMultiOptionFragment);

        login.findViewById(R.id.email_pass_btn).performClick();
        App.idle(200);
        assertTrue(App.fragmentIn(login, R.id.content_login) instanceof LoginEmailPasswordFragment);
        // Back returns to the multi-option fragment, whose buttons the next click needs.
        login.onBackPressed();
        App.idle(200);
        login.findViewById(R.id.sso_btn).performClick();
        App.idle(200);
        assertTrue(App.fragmentIn(login, R.id.content_login) instanceof LoginSSOFragment);
        login.onBackPressed();
        App.idle(200);
        login.findViewById(R.id.register_btn).performClick();
        // The register button starts an activity whose RegistrationAction extra must be 6. 0 is
        // the default returned when the extra is absent, so a missing extra fails too.
        assertEquals(6, shadowOf(login).getNextStartedActivity().getIntExtra("RegistrationAction", 0));
    }

    @Test
    public void anAccountLogsInWithItsEmailAndPasswordAndGoesOnToThePhone() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        String email = accountOnAnotherDevice(Sdk.newSubscription());
        Activity login = App.launch();
        login.findViewById(R.id.email_pass_btn).performClick();
        App.idle(200);

        type(login, R.id.et_email, email);
        type(login, R.id.et_password, "travel-safe-1");
        login.findViewById(R.id.submit_btn).performClick();
        // A correct login leaves LoginActivity for RegisterActivity on the phone step, with the
        // device now subscribed through the account.
        Activity register = App.follow(login);
        assertTrue(register instanceof RegisterActivity);
        assertTrue(App.fragmentIn(register, R.id.content_register) instanceof RegisterPhoneFragment);
        assertTrue(Sytalin.isSubscribed(register));
    }

    @Test
    public void theLoginRefusesAMissingAddressAndAWrongPassword() throws Exception {
        Sdk.registerAsEarlier(App.boot());
        String email = accountOnAnotherDevice(Sdk.newSubscription());
        Activity login = App.launch();
        login.findViewById(R.id.email_pass_btn).performClick();
        App.idle(200);

        // A password with no address sets the invalid_email field error on ti_email.
        type(login, R.id.et_password, "travel-safe-1");
        login.findViewById(R.id.submit_btn).performClick();
        assertEquals(login.getString(R.string.invalid_email), fieldError(login, R.id.ti_email));

        type(login, R.id.et_email, email);
        type(login, R.id.et_password, "not-the-one");
        login.findViewById(R.id.submit_btn).performClick();
        // A wrong password for a real account brings up a dialog with invalid_credentials, and the
        // device stays unsubscribed.
        App.until(() -> App.dialogText().contains(login.getString(R.string.invalid_credentials)));
        assertTrue(!Sytalin.isSubscribed(login));
    }
}
