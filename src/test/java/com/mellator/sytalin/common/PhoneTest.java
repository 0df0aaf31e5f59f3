/*
 * Covers the phone-number step of registration and the profile's change of number. phoneStep
 * builds the shared state: it registers and subscribes a device, creates a subscription account
 * and confirms its address through the backend. It then sets the preferences that move past the
 * earlier steps and launches straight to RegisterPhoneFragment. registration keeps the receiver
 * key under which the backend holds the SMS code. enterNumber picks manual entry, types a number
 * and submits it.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import com.mellator.sytalin.common.activities.RegisterActivity;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.fragment.RegisterPhoneFragment;
import com.mellator.sytalin.common.fragment.VerifyNumberFragment;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

/** Verifying the phone number after the account's e-mail address: by a code, or by an SMS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneTest {
    /**
     * Set by phoneStep. The tests pass its receiverKey to the backend to read the code that was
     * sent.
     */
    private Backend.Registration registration;

    /** A subscribed device whose account's address is verified: the launcher opens the phone step. */
    private Activity phoneStep() throws Exception {
        registration = App.registerAndSubscribe();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver key makes the address unique to this registration.
        String email = "cy@" + registration.receiverKey + ".example";
        Sdk.settle(SytalinPro.createSubscriptionAccount(app, email, "travel-safe-1", "grp-guests", "en"));
        Backend.get().clickEmailLink(email);
        // With both flags set, the launcher passes over the account and e-mail steps and opens the
        // phone step, which the wait below checks.
        Utils.saveBooleanToPref(app, app.getString(R.string.account_info_key), true);
        Utils.saveBooleanToPref(app, app.getString(R.string.skip_email_validation_key), true);
        Activity register = App.launch();
        assertTrue(register instanceof RegisterActivity);
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof RegisterPhoneFragment);
        return register;
    }

    private Activity enterNumber(String number) throws Exception {
        return enterNumber(phoneStep(), number);
    }

    private Activity enterNumber(Activity register, String number) throws Exception {
        // The manual button switches the phone step to typed entry. The number is typed only after
        // the pause.
        register.findViewById(R.id.reg_phone_manual_btn).performClick();
        App.idle(200);
        SignInTest.type(register, R.id.et_phonenumber, number);
        register.findViewById(R.id.submit_btn).performClick();
        return register;
    }

    @Test
    public void theCodeFromTheSmsVerifiesTheNumberAndOpensTheApp() throws Exception {
        Activity register = enterNumber("+46701234567");
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof VerifyNumberFragment);

        // The SMS with the code arrives; the user lets the app read it, and the code fills in.
        String code = Backend.get().smsCode(registration.receiverKey);
        // Play services sends it, holding the permission the receiver asks of its sender.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The broadcast mimics the SMS retriever: a SUCCESS status plus a consent intent, which
        // the app starts for a result.
        register.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")));
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // The consent launch is found by request code. % 65536 keeps the low 16 bits, where the
        // app's own code 2222 sits, so higher bits set on the way cannot break the match. The
        // one-element array carries the match out of the lambda.
        App.until(() -> (consent[0] = shadowOf(register).getNextStartedActivityForResult()) != null && consent[0].requestCode % 65536 == 2222);
        // Returning RESULT_OK with the full SMS sentence checks that the app pulls the code out of
        // the surrounding words into the field.
        shadowOf(register).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + code + "."));
        assertEquals(code, ((EditText) register.findViewById(R.id.et_verificationcode)).getText().toString());
        register.findViewById(R.id.submit_btn).performClick();
        assertTrue(App.follow(register) instanceof SignedInActivity);
        // The number is read back from the SDK, so the check covers stored state, not just the
        // screen.
        assertEquals("+46701234567", Sdk.settle(Sytalin.getValidatedPhoneNumber(register)));
    }

    @Test
    public void aNumberWithoutCountryCodeAndAWrongOrMissingCodeAreRefused() throws Exception {
        Activity register = enterNumber("0701234567");
        // A number without a leading + and country code is refused by the form itself, shown as a
        // field error.
        assertEquals(register.getString(R.string.invalid_phonenmumber_entry), SignInTest.fieldError(register, R.id.ti_phonenumber));

        SignInTest.type(register, R.id.et_phonenumber, "+46701234567");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof VerifyNumberFragment);
        // Submitting with the code field empty fails the field check before any request is sent.
        register.findViewById(R.id.submit_btn).performClick();
        assertEquals(register.getString(R.string.invalid_verificationcode_entry), SignInTest.fieldError(register, R.id.ti_verificationcode));

        // Whichever of 000000 and 111111 differs from the real code is typed, so the wrong code
        // can never match by chance.
        SignInTest.type(register, R.id.et_verificationcode, "000000".equals(Backend.get().smsCode(registration.receiverKey)) ? "111111" : "000000");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.dialogText().contains(register.getString(R.string.invalid_code)));
        // The server's refusal appears in a dialog, and the device stays unvalidated.
        assertTrue(!Sytalin.isValidated(register));
    }

    @Test
    public void anSmsFromThePhoneVerifiesTheNumber() throws Exception {
        Activity register = phoneStep();
        register.findViewById(R.id.reg_phone_sms_btn).performClick();
        ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The SMS app opens with the status message to the gateway.
        App.until(() -> {
            ShadowActivity.IntentForResult started = shadowOf(register).getNextStartedActivityForResult();
            return started != null && Intent.ACTION_SENDTO.equals(started.intent.getAction());
        });

        // The SMS reaches the gateway; the app's next status check finds the number validated.
        Backend.get().statusSmsArrived(registration.receiverKey, "+46701234567");
        assertTrue(App.follow(register) instanceof SignedInActivity);
        assertEquals("+46701234567", Sdk.settle(Sytalin.getValidatedPhoneNumber(register)));
    }

    @Test
    public void theProfileChangesTheAccountsPhoneNumber() throws Exception {
        phoneStep();
        Application app = RuntimeEnvironment.getApplication();
        // Skipping the phone step lets SignedInActivity open on a device with no number. With
        // signedin_action set to 1, it shows the screen holding my_user_phone.
        Utils.saveBooleanToPref(app, app.getString(R.string.skip_phone_number_key), true);
        Activity profile = App.start(new Intent(app, SignedInActivity.class).putExtra(app.getString(R.string.signedin_action), 1));
        App.until(() -> profile.findViewById(R.id.my_user_phone) != null);
        profile.findViewById(R.id.my_user_phone).performClick();
        Activity register = App.follow(profile);
        assertTrue(App.fragmentIn(register, R.id.content_register) instanceof RegisterPhoneFragment);

        enterNumber(register, "+46709876543");
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof VerifyNumberFragment);
        SignInTest.type(register, R.id.et_verificationcode, Backend.get().smsCode(registration.receiverKey));
        register.findViewById(R.id.submit_btn).performClick();
        Activity back = App.follow(register);
        // The return keeps signedin_action at 1, so the user comes back to where the change
        // started.
        assertEquals(1, back.getIntent().getIntExtra(app.getString(R.string.signedin_action), 0));
        // The new number is checked on the account's user details rather than on the device's
        // validation.
        assertEquals("+46709876543", ((SytalinPro.UserDetails) Sdk.settle(SytalinPro.getUserDetails(app))).mPhoneNumberMobile);
    }
}
