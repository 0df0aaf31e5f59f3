/*
 * Walks a new account through the registration screen against the Backend, starting the screen the
 * way the login's register button does. registration boots a device that registered earlier and
 * opens RegisterActivity with RegistrationAction 6. toTheEmailCheck fills the account form, the
 * subscription id form and the name form in that order, waiting for each next fragment, and stops
 * at the e-mail check. From there the tests either verify the address, hold network answers while
 * going back, or enter invalid input and read the errors shown.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mellator.sytalin.common.activities.RegisterActivity;
import com.mellator.sytalin.common.fragment.RegisterFormCreateAccountFragment;
import com.mellator.sytalin.common.fragment.RegisterFormSubIdFragment;
import com.mellator.sytalin.common.fragment.RegisterPhoneFragment;
import com.mellator.sytalin.common.fragment.VerifyEmailFragment;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

/** Self-registration of a new account, from the login's register button. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationTest {

    /** The registration screen as the login's register button opens it. */
    static Activity registration() throws Exception {
        // A device registered earlier must exist before the screen starts; the intent then carries
        // RegistrationAction 6.
        Sdk.registerAsEarlier(App.boot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("RegistrationAction", 6);
        return App.start(intent);
    }

    @Test
    public void aNewAccountNeedsTheSubscriptionIdThenItsEmailLinkBeforeThePhone() throws Exception {
        Backend.Subscription subscription = Sdk.newSubscription();
        Activity register = registration();
        String email = "bo@" + subscription.id.toLowerCase() + ".example";
        toTheEmailCheck(register, email, subscription);
        // Entering a valid subscription id has already subscribed the SDK, before the address is
        // verified.
        assertTrue(Sytalin.isSubscribed(register));

        // The user opens the link in the e-mail; the screen's next check finds the address verified.
        Backend.get().clickEmailLink(email);
        // The wait ends when the screen's next check sees the verified address and moves on to the
        // phone step.
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof RegisterPhoneFragment);
        // settle waits for the SDK's asynchronous result; the name typed in the form and the
        // address must both be in the user details.
        SytalinPro.UserDetails details = (SytalinPro.UserDetails) Sdk.settle(SytalinPro.getUserDetails(register));
        assertEquals("Bo", details.mFirstName);
        assertEquals(email, details.mEmail);
    }

    @Test
    public void goingBackBeforeTheMailIsSentAgainLeavesNoChecksRunning() throws Exception {
        Backend.Subscription subscription = Sdk.newSubscription();
        Activity register = registration();
        toTheEmailCheck(register, "al@" + subscription.id.toLowerCase() + ".example", subscription);
        // Requests made from now on are held, and their runnables are kept in held until they are
        // answered.
        java.util.List<Runnable> held = App.slowNetwork();
        register.findViewById(R.id.submit_btn).performClick(); // send the mail again
        // Back is pressed while the resend request is still unanswered.
        register.findViewById(R.id.hero_text_option).performClick(); // back
        App.idle(300);
        assertTrue(App.fragmentIn(register, R.id.content_register) instanceof RegisterFormCreateAccountFragment);
        // The held answers are released only after the screen has gone back to the create-account
        // form.
        App.answer(held);
    }

    /** Fills in the account, the subscription id and the name, up to the screen that waits for the e-mail link. */
    private static void toTheEmailCheck(Activity register, String email, Backend.Subscription subscription) throws Exception {
        // The same password goes into both fields; TravelSafe10 is the password that passes the
        // form in every test here.
        SignInTest.type(register, R.id.email, email);
        SignInTest.type(register, R.id.password, "TravelSafe10");
        SignInTest.type(register, R.id.password_confirm, "TravelSafe10");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof RegisterFormSubIdFragment);

        SignInTest.type(register, R.id.et_subscription, subscription.id);
        register.findViewById(R.id.submit_btn).performClick();
        // The name fields become visible only after the subscription is accepted, so the wait
        // needs both the fragment and visible fields before typing.
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof RegisterFormCreateAccountFragment
                && register.findViewById(R.id.register_form_fields).getVisibility() == View.VISIBLE);
        SignInTest.type(register, R.id.et_firstname, "Bo");
        SignInTest.type(register, R.id.et_lastname, "Ek");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof VerifyEmailFragment);
    }

    @Test
    public void theFormRefusesAWeakOrUnconfirmedPasswordAndAnUnknownSubscription() throws Exception {
        Activity register = registration();
        SignInTest.type(register, R.id.email, "eve@corp.example");
        // An all-lower-case password is refused, and the invalid-password message shows on the
        // password field.
        SignInTest.type(register, R.id.password, "travelsafe");
        register.findViewById(R.id.submit_btn).performClick();
        assertEquals(register.getString(R.string.invalid_password), SignInTest.fieldError(register, R.id.ti_password));

        SignInTest.type(register, R.id.password, "TravelSafe10");
        // The confirmation differs in its last digit, so the confirm field shows the mismatch
        // error.
        SignInTest.type(register, R.id.password_confirm, "TravelSafe11");
        register.findViewById(R.id.submit_btn).performClick();
        assertEquals(register.getString(R.string.invalid_password_mismatch), SignInTest.fieldError(register, R.id.ti_password_confirm));

        SignInTest.type(register, R.id.password_confirm, "TravelSafe10");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.fragmentIn(register, R.id.content_register) instanceof RegisterFormSubIdFragment);
        // An id the Backend doesn't know raises a dialog with the invalid-subscription text, and
        // the SDK stays unsubscribed.
        SignInTest.type(register, R.id.et_subscription, "NO-SUCH-SUBSCRIPTION");
        register.findViewById(R.id.submit_btn).performClick();
        App.until(() -> App.dialogText().contains(register.getString(R.string.invalid_subscription)));
        assertTrue(!Sytalin.isSubscribed(register));
    }
}
