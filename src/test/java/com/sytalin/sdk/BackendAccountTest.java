/*
 * Calls the SDK's Sytalin and SytalinPro jobs directly against the Backend, with no UI. Sdk.settle
 * gives a job's result, and Sdk.errorOf gives the Code a job failed with. setUp resets the SDK's
 * stored state before every test. Most tests then register with Sdk.registerAsEarlier, whose
 * Registration supplies the receiver key for Backend queries. The tests also drive the Backend
 * directly to play the other side: clicking e-mail links, ending subscriptions, deleting
 * receivers, setting purchases, and reading SMS codes and the phone status it was sent.
 */
package com.sytalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytalin.sdk.Sytalin.Error.Code;
import com.sytalin.sdk.pro.SytalinPro;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

/** The SDK's registration, subscription, settings and sign-in jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackendAccountTest {
    private Context context;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The reset before each test keeps a registration or subscription made by an earlier test
        // from leaking into this one.
        Sdk.reset(context);
        backend = Backend.get();
    }

    /**
     * Registers, subscribes to a fresh subscription and asserts the SDK reports subscribed. It
     * returns the Subscription so a test can change it on the server side or build addresses from
     * its id.
     */
    private Backend.Subscription subscribed() throws Exception {
        Sdk.registerAsEarlier(context);
        Backend.Subscription subscription = Sdk.newSubscription();
        Sdk.settle(Sytalin.subscribeWithKey(context, subscription.id));
        assertTrue(Sytalin.isSubscribed(context));
        return subscription;
    }

    @Test
    public void registeringWithTheAppsKeyIsRefusedByTheLicenceCheck() throws Exception {
        // The app's build key is refused: the job fails with NO_CONNECTION and the device stays
        // unregistered.
        assertEquals(Code.NO_CONNECTION, Sdk.errorOf(Sytalin.registerWithKey(context, "app-build-key")));
        assertFalse(Sytalin.isRegistered(context));
    }

    @Test
    public void configurationMakesARoundTrip() throws Exception {
        Sdk.registerAsEarlier(context);
        // A fresh registration's configuration has the service enabled. Setting it false and
        // fetching again shows the change was stored on the server.
        Configuration configuration = (Configuration) Sdk.settle(Sytalin.getConfiguration(context));
        assertTrue(configuration.mServiceEnabled);

        configuration.mServiceEnabled = false;
        Sdk.settle(Sytalin.setConfiguration(context, configuration));
        assertFalse(((Configuration) Sdk.settle(Sytalin.getConfiguration(context))).mServiceEnabled);
    }

    @Test
    public void subscribingNeedsASubscriptionTheCustomerBoughtWithASeatLeft() throws Exception {
        Sdk.registerAsEarlier(context);
        // A key for no known subscription fails with INVALID_SUBSCRITION and leaves the device
        // unsubscribed.
        assertEquals(Code.INVALID_SUBSCRITION, Sdk.errorOf(Sytalin.subscribeWithKey(context, "SUB-NOBODY-BOUGHT")));
        assertFalse(Sytalin.isSubscribed(context));

        Backend.Subscription subscription = Sdk.newSubscription();
        // The same Subscription object is changed in place: with 0 seats the job fails with
        // SUBSCRIPTION_LIMIT_REACHED, and with 1 seat it succeeds.
        subscription.seats = 0;
        assertEquals(Code.SUBSCRIPTION_LIMIT_REACHED, Sdk.errorOf(Sytalin.subscribeWithKey(context, subscription.id)));
        subscription.seats = 1;
        Sdk.settle(Sytalin.subscribeWithKey(context, subscription.id));
        assertTrue(Sytalin.isSubscribed(context));
        // The first feature is PROFILE, and its mData is JSON whose editgroup is "yes".
        SytalinPro.Feature[] features = (SytalinPro.Feature[]) Sdk.settle(SytalinPro.getFeatures(context));
        assertEquals(SytalinPro.FeatureType.PROFILE, features[0].mFeature);
        assertEquals("yes", new JSONObject(features[0].mData).getString("editgroup"));
    }

    @Test
    public void loggingOutGivesTheSeatBack() throws Exception {
        Backend.Subscription subscription = Sdk.newSubscription();
        // With one seat, the second subscription after logging out succeeds only if unregister
        // handed the seat back.
        subscription.seats = 1;
        Sdk.registerAsEarlier(context);
        Sdk.settle(Sytalin.subscribeWithKey(context, subscription.id));
        Sdk.settle(Sytalin.unregister(context));
        assertFalse(Sytalin.isRegistered(context));

        // The reset clears local state, so registerAsEarlier makes a new registration for the
        // second subscribe.
        Sdk.reset(context);
        Sdk.registerAsEarlier(context);
        Sdk.settle(Sytalin.subscribeWithKey(context, subscription.id));
        assertTrue(Sytalin.isSubscribed(context));
    }

    @Test
    public void anOldRegistrationIsMigrated() throws Exception {
        Backend.Subscription subscription = Sdk.newSubscription();
        Backend.Registration old = backend.createReceiver("IMEI-355000000000001", subscription.id, "+46701234567");
        SharedPreferences gws = context.getSharedPreferences("gws_preferences", Context.MODE_PRIVATE);
        gws.edit().putString("receiverKey", old.receiverKey).putString("api_password", old.apiPassword)
                .putString("password", Backend.hex("SHA-1", old.passwordHashSeed + old.deviceId))
                .putString("passwordHash", old.passwordHashSeed).putString("sms_password", old.smsPassword)
                .putString("location_reporting_accuracy", "2").commit();

        // Migration registers and subscribes the device from the old keys alone.
        Sdk.settle(Sytalin.migrateFromOldRegistry(context, gws));
        assertTrue(Sytalin.isRegistered(context));
        assertTrue(Sytalin.isSubscribed(context));
        // The stored accuracy "2" comes out as TrackingMethod.COUNTRY.
        assertEquals(Configuration.TrackingMethod.COUNTRY, Configuration.getTrackingMethod(context));
        // A second migration from the same preferences fails with NO_CONTENT_AVAILABLE.
        assertEquals(Code.NO_CONTENT_AVAILABLE, Sdk.errorOf(Sytalin.migrateFromOldRegistry(context, gws)));
    }

    @Test
    public void anAccountIsMadeItsEmailValidatedAndThenItLogsIn() throws Exception {
        Backend.Subscription subscription = subscribed();
        // This subscription requires e-mail validation, and account details are MANDATORY.
        SytalinPro.RegistrationCriteria criteria = (SytalinPro.RegistrationCriteria) Sdk.settle(SytalinPro.getRegistrationCriteria(context));
        assertTrue(criteria.mIsEmailValidationRequired);
        assertEquals(SytalinPro.RegistrationCriteriaValue.MANDATORY, criteria.mAccountInfo);

        String email = "anna." + subscription.id.toLowerCase() + "@corp.example";
        Sdk.settle(SytalinPro.createSubscriptionAccount(context, email, "travel-safe-1", "grp-guests", "en"));
        // Creating the same address again fails with EMAIL_ALREADY_IN_USE.
        assertEquals(Code.EMAIL_ALREADY_IN_USE, Sdk.errorOf(SytalinPro.createSubscriptionAccount(context, email, "travel-safe-1", "grp-guests", "en")));
        // Until the link is clicked, login fails with EMAIL_NOT_VERIFIED. Resending (true)
        // succeeds, but checking (false) still fails.
        assertEquals(Code.EMAIL_NOT_VERIFIED, Sdk.errorOf(SytalinPro.loginWithEmailAndPassword(context, email, "travel-safe-1")));
        Sdk.settle(SytalinPro.resendOrCheckValidatedEmail(context, email, true));
        assertEquals(Code.EMAIL_NOT_VERIFIED, Sdk.errorOf(SytalinPro.resendOrCheckValidatedEmail(context, email, false)));

        backend.clickEmailLink(email);
        // After the link is clicked, the check succeeds. A wrong password then fails with
        // INVALID_CREDENTIALS, and the right one returns the account's details.
        Sdk.settle(SytalinPro.resendOrCheckValidatedEmail(context, email, false));
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.loginWithEmailAndPassword(context, email, "not-the-one")));
        SytalinPro.UserDetails details = (SytalinPro.UserDetails) Sdk.settle(SytalinPro.loginWithEmailAndPassword(context, email, "travel-safe-1"));
        assertEquals(email, details.mEmail);
        assertEquals(subscription.id, details.mSubscriptionId);
        // The details the login gives, which carry no custom fields, can be saved as they are.
        assertNull(Sdk.settle(SytalinPro.setUserDetails(context, details)));
        // The group given at creation, grp-guests, shows as the configuration's customer group id.
        assertEquals("grp-guests", ((Configuration) Sdk.settle(Sytalin.getConfiguration(context))).mCustomerGroupId);
    }

    @Test
    public void aSubscriptionIsFoundBySingleSignOnOrByInvitation() throws Exception {
        Sdk.registerAsEarlier(context);
        Backend.Subscription subscription = Sdk.newSubscription();
        // The domain is built from the lowercased subscription id, so it is unique to this test;
        // for example, id SUB-7 gives sub-7.example.
        subscription.ssoDomain = subscription.id.toLowerCase() + ".example";
        subscription.invitations.add("invited@elsewhere.example");

        // An address whose domain belongs to no subscription fails with INVALID_CREDENTIALS.
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.getSingleSignOnUrl(context, "anna@unknown.example")));
        String page;
        // The single sign-on URL the job returns is fetched and read whole as UTF-8.
        try (InputStream in = new URL((String) Sdk.settle(SytalinPro.getSingleSignOnUrl(context, "anna@" + subscription.ssoDomain))).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page answers through the app's JavaScript bridge with the key to subscribe with.
        Matcher answer = Pattern.compile("ssoResponse\\.postMessage\\(JSON\\.stringify\\((\\{.*?\\})\\)\\)").matcher(page);
        assertTrue(answer.find());
        // The lazy group stops at the first } followed by "))". For example,
        // stringify({"returnValue":0,"subscriptionkey":"SUB-7"})) yields that object, whose
        // returnValue must be 0 and whose subscriptionkey must be this subscription's id.
        JSONObject message = new JSONObject(answer.group(1));
        assertEquals(0, message.getInt("returnValue"));
        assertEquals(subscription.id, message.getString("subscriptionkey"));

        // An invited address returns the subscription id. An uninvited one fails with
        // INVALID_CREDENTIALS, and a malformed one with INVALID_EMAIL.
        assertEquals(subscription.id, Sdk.settle(SytalinPro.getSubscriptionWithEmailInvitation(context, "invited@elsewhere.example")));
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.getSubscriptionWithEmailInvitation(context, "uninvited@elsewhere.example")));
        assertEquals(Code.INVALID_EMAIL, Sdk.errorOf(SytalinPro.getSubscriptionWithEmailInvitation(context, "no-address")));
    }

    @Test
    public void thePhoneNumberIsValidatedWithTheCodeTheSmsCarried() throws Exception {
        Backend.Registration registration = Sdk.registerAsEarlier(context);
        Sdk.settle(Sytalin.setPhoneNumber(context, "+46 70 123 45 67"));
        // A wrong code fails with INVALID_CODE, and the number stays unvalidated, so reading it
        // fails with NOT_VALIDATED.
        assertEquals(Code.INVALID_CODE, Sdk.errorOf(Sytalin.validatePhoneNumberWithCode(context, "not-it")));
        assertEquals(Code.NOT_VALIDATED, Sdk.errorOf(Sytalin.getValidatedPhoneNumber(context)));

        // backend.smsCode gives the code sent to this receiver, and validating with it marks the
        // device validated.
        Sdk.settle(Sytalin.validatePhoneNumberWithCode(context, backend.smsCode(registration.receiverKey)));
        assertTrue(Sytalin.isValidated(context));
        // The number comes back with its spaces removed: "+46 70 123 45 67" becomes
        // "+46701234567".
        assertEquals("+46701234567", Sdk.settle(Sytalin.getValidatedPhoneNumber(context)));
    }

    @Test
    public void userDetailsAndThePasswordChange() throws Exception {
        Backend.Subscription subscription = subscribed();
        String email = "bo." + subscription.id.toLowerCase() + "@corp.example";
        Sdk.settle(SytalinPro.createSubscriptionAccount(context, email, "first-pass-1", "grp-staff", "en"));

        // A new account's details carry its address and have the passport number hidden.
        SytalinPro.UserDetails details = (SytalinPro.UserDetails) Sdk.settle(SytalinPro.getUserDetails(context));
        assertEquals(email, details.mEmail);
        assertFalse(details.mPassportNumberVisible);
        details.mFirstName = "Bo";
        details.mCity = "Uppsala";
        details.mPhoneNumberMobile = "+46 70 765 43 21";
        // The custom fields are a JSON array whose first entry holds an "Employee number" object
        // with a value.
        details.mCustomUserFields.getJSONObject(0).getJSONObject("Employee number").put("value", "E-42");
        Sdk.settle(SytalinPro.setUserDetails(context, details));
        details = (SytalinPro.UserDetails) Sdk.settle(SytalinPro.getUserDetails(context));
        assertEquals("Bo", details.mFirstName);
        assertEquals("Uppsala", details.mCity);
        // The mobile number is stored normalized, with its spaces removed, as the validated phone
        // number is.
        assertEquals("+46707654321", details.mPhoneNumberMobile);
        assertEquals("E-42", details.mCustomUserFields.getJSONObject(0).getJSONObject("Employee number").getString("value"));

        // A wrong current password fails with INVALID_CREDENTIALS, and the right one changes the
        // password.
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.setUserPassword(context, "guessed-pass", "second-pass-2")));
        Sdk.settle(SytalinPro.setUserPassword(context, "first-pass-1", "second-pass-2"));
        // A reset can be asked for this account's address. An unknown address fails with
        // INVALID_EMAIL.
        Sdk.settle(SytalinPro.requestResetPassword(context, email));
        assertEquals(Code.INVALID_EMAIL, Sdk.errorOf(SytalinPro.requestResetPassword(context, "nobody@corp.example")));
        backend.clickEmailLink(email);
        // After the reset link is clicked, the first password is refused and the second one logs
        // in.
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.loginWithEmailAndPassword(context, email, "first-pass-1")));
        Sdk.settle(SytalinPro.loginWithEmailAndPassword(context, email, "second-pass-2"));
    }

    @Test
    public void adminsGetTheirTwoFactorCode() throws Exception {
        Backend.Subscription subscription = subscribed();
        // With no account on the subscription, asking for a code fails with INVALID_CREDENTIALS.
        assertEquals(Code.INVALID_CREDENTIALS, Sdk.errorOf(SytalinPro.getLatest2FactorAuthentication(context)));
        Sdk.settle(SytalinPro.createSubscriptionAccount(context, "admin." + subscription.id.toLowerCase() + "@corp.example", "admin-pass-1", "grp-staff", "en"));
        // After an account is made with an address starting "admin.", the SDK reports the device
        // as admin.
        assertTrue(Sytalin.isAdmin(context));
        SytalinPro.TwoFactorCode code = (SytalinPro.TwoFactorCode) Sdk.settle(SytalinPro.getLatest2FactorAuthentication(context));
        assertTrue(code.mAuthCode.matches("[0-9]{6}"));
        // The code is six digits, and its validity window contains now: it starts no later than
        // now and ends after now.
        assertTrue(code.mValidTo.after(new Date()) && !code.mValidFrom.after(new Date()));
    }

    @Test
    public void consumerPurchasesAnswerUnpaidUntilTheStoreReportsOne() throws Exception {
        Backend.Registration registration = Sdk.registerAsEarlier(context);
        // With no purchase, days left is 0, and reading the subscription or adding a receipt fails
        // with UNKNOWN.
        assertEquals(0, Sdk.settle(SytalinPro.consumerGetDaysLeft(context)));
        assertEquals(Code.UNKNOWN, Sdk.errorOf(SytalinPro.consumerGetSubscription(context)));
        assertEquals(Code.UNKNOWN, Sdk.errorOf(SytalinPro.consumerAddReceipt(context, "{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl")));
        assertEquals(2, ((JSONArray) Sdk.settle(SytalinPro.consumerGetPurchaseItems(context))).length());
        // There are two purchase items. A known product gets a payload of 40 characters, and an
        // unknown product fails with UNKNOWN.
        assertEquals(40, ((String) Sdk.settle(SytalinPro.consumerGetDeveloperPayload(context, "consumer.month"))).length());
        assertEquals(Code.UNKNOWN, Sdk.errorOf(SytalinPro.consumerGetDeveloperPayload(context, "no.such.product")));

        backend.setPurchase(registration.receiverKey, "CONSUMER-1", 30);
        assertEquals("CONSUMER-1", Sdk.settle(SytalinPro.consumerGetSubscription(context)));
        // After a 30-day purchase, at least 29 days must be left, one less than set, so the count
        // may round down.
        assertTrue((Integer) Sdk.settle(SytalinPro.consumerGetDaysLeft(context)) >= 29);
    }

    @Test
    public void thePhoneStatusCarriesPositionAndAnalyticsAndGetsTheReceiverStatus() throws Exception {
        Backend.Registration registration = Sdk.registerAsEarlier(context);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(59.3303);
        fix.setLongitude(18.0586);
        // A stored fix with a current timestamp and one queued analytics event make up what the
        // next status sends.
        Preferences.setLocation(context, fix);
        Preferences.setLocationTimeStamp(context, new Date().getTime());
        Sytalin.addAnalytics(context, "home.reportlocation.pressed", new JSONObject());

        // The returned ReceiverStatus reports the receiver as not active and the settings as
        // changed.
        Server.ReceiverStatus status = (Server.ReceiverStatus) Sdk.settle(Server.updatePhoneStatus(context, false, true));
        assertFalse(status.getActive());
        assertTrue(status.getSettingsChanged());
        JSONObject sent = backend.phoneStatus(registration.receiverKey);
        // The latitude arrives as the string "59.3303", and the queued event arrives first in the
        // analytics array.
        assertEquals("59.3303", sent.getString("latitude"));
        assertEquals("home.reportlocation.pressed", sent.getJSONArray("analytics").getJSONObject(0).getString("type"));
        // After the status is sent, the local analytics queue is empty.
        assertEquals(0, Analytics.get(context).length());
    }

    @Test
    public void thePushTokenIsHandedOver() throws Exception {
        Backend.Registration registration = Sdk.registerAsEarlier(context);
        Sdk.settle(Sytalin.setMessagingToken(context, "fcm-token-1"));
        // The token reaches the Backend as exactly one setAndroidRegistrationId call for this
        // receiver. An empty token fails with INVALID_PARAMETER.
        assertEquals(1, backend.calls(registration.receiverKey, "setAndroidRegistrationId"));
        assertEquals(Code.INVALID_PARAMETER, Sdk.errorOf(Sytalin.setMessagingToken(context, "")));
    }

    @Test
    public void aWrongPasswordKeyOrFunctionIsRefusedWithTheSdksErrors() throws Exception {
        Backend.Registration registration = Sdk.registerAsEarlier(context);
        // With a password other than the device hash, getConfiguration fails with NO_CONNECTION.
        Preferences.setPassword(context, "0000000000000000000000000000000000000000");
        assertEquals(Code.NO_CONNECTION, Sdk.errorOf(Sytalin.getConfiguration(context)));
        // The server's errorNo reaches subscribeWithKey, which maps codes other than 3 to 6 to UNKNOWN.
        assertEquals(Code.UNKNOWN, Sdk.errorOf(Sytalin.subscribeWithKey(context, "SUB-ANY")));

        // With the device hash restored, a wrong API password alone makes subscribeWithKey fail
        // with UNKNOWN.
        Preferences.setPassword(context, SytalinUtilities.computeDeviceHash(context));
        Preferences.setApiPassword(context, "not-the-issued-one");
        assertEquals(Code.UNKNOWN, Sdk.errorOf(Sytalin.subscribeWithKey(context, "SUB-ANY")));
        Preferences.setApiPassword(context, registration.apiPassword);
        // With the API password restored, an unknown receiver key makes getConfiguration fail with
        // NO_CONNECTION.
        Preferences.setReceiverKey(context, "999999");
        assertEquals(Code.NO_CONNECTION, Sdk.errorOf(Sytalin.getConfiguration(context)));

        Preferences.setReceiverKey(context, registration.receiverKey);
        // Even with every credential correct, an unknown function name fails with NO_CONNECTION.
        assertEquals(Code.NO_CONNECTION, Sdk.errorOf(Sytalin.postCustom(context, "GWSNoSuchFunction", null)));
        // With the key, password and API password all restored, the request succeeds. So each
        // refusal above came from the one value changed.
        assertNotNull(Sdk.settle(Sytalin.getConfiguration(context)));
    }

    @Test
    public void aStatusSayingUnsubscribedOrDeletedActsLocally() throws Exception {
        Backend.Subscription subscription = subscribed();
        // Once the subscription ends on the server, a status run reports subscribed false. The
        // device becomes unsubscribed but stays registered, and getWelcomePage fails with
        // NOT_SUBSCRIBED.
        backend.endSubscription(subscription.id);
        Server.ReceiverStatus status = (Server.ReceiverStatus) Sdk.settle(Server.updatePhoneStatus(context, false, false));
        assertFalse(status.subscribed);
        assertFalse(Sytalin.isSubscribed(context));
        assertTrue(Sytalin.isRegistered(context));
        assertEquals(Code.NOT_SUBSCRIBED, Sdk.errorOf(Sytalin.getWelcomePage(context)));

        // Once the receiver is deleted, the next status reports it as deleted and the device drops
        // its registration.
        backend.deleteReceiver(Preferences.getReceiverKey(context));
        assertTrue(((Server.ReceiverStatus) Sdk.settle(Server.updatePhoneStatus(context, false, false))).getDeleted());
        assertFalse(Sytalin.isRegistered(context));
    }
}
