/*
 * Exposes the SDK to the host app as static methods that check locally stored registration and
 * subscription state, call Server, Preferences, SytalinUtilities and the model classes, and return
 * jdeferred promises that reject with the nested Error type. Setup runs registerWithKey or
 * migrateFromOldRegistry first, then subscription, phone validation and setConfiguration, whose
 * applyConfiguration step validates settings and pushes them to the server before saving them.
 * Many content getters share one pattern: a per-content timestamp in Preferences chooses between a
 * stored decrypted file and a server fetch, and a null server answer falls back to that file.
 * Background work starts by storing a wakeup reason and enqueuing BackgroundIntent, while the
 * static retryCount is shared by every SIM-change polling chain.
 */
package com.sytalin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A facade class that provides the central interface for the SDK.
 */

public final class Sytalin {
    /**
     * Shared counter for retrySimChangeDetection, not tied to a single call. The SMS validation
     * methods set it to 10, forceDetectSimChange sets it to 0, and each inactive status answer
     * decrements it. Because it is static, two polling chains running at the same time read and
     * decrement the same value, and starting one resets the budget of the other.
     */
    private static int retryCount = 0;

    /**
     * Define all possible error types for the SDK.
     */
    public static class Error {
        /**
         * Callers of Sytalin see these codes instead of server exceptions, and getMessage turns
         * each one into a localized string. Every constant except UNKNOWN has its own case there;
         * UNKNOWN reaches the default branch, and so does a new constant added without a case,
         * which then shows the generic unknown-error text. Callers compare codes through getCode,
         * so renaming or removing a constant affects app code.
         */
        public enum Code {
            UNKNOWN,
            TIMEOUT,
            INSUFFICIENT_PERMISSION,
            INVALID_PARAMETER,
            NO_CONNECTION,
            NOT_REGISTERED,
            NOT_VALIDATED,
            NOT_SUBSCRIBED,
            SUBSCRIPTION_LIMIT_REACHED,
            INVALID_CODE,
            INVALID_EMAIL,
            INVALID_PASSWORD,
            EMAIL_NOT_VERIFIED,
            INVALID_CREDENTIALS,
            NO_CURRENT_LOCATION_AVAILABLE,
            EMAIL_ALREADY_IN_USE,
            NO_CONTENT_AVAILABLE,
            INVALID_SUBSCRITION,
            INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD,
            TRIAL_SUBSCRIPTION_NOT_ALLOWED,
            WEB_ONLY_SUBSCRIPTION_NOT_ALLOWED,
            INVALID_EMAIL_ADRESS_OR_DOMAIN
        };

        /**
         * Inside Sytalin the simple name Error refers to this class, not java.lang.Error. Both
         * constructors overwrite this default, and a null code makes the switch in getMessage
         * throw NullPointerException whenever a context is given.
         */
        private Code code = Code.UNKNOWN;
        /**
         * Empty unless the two-argument constructor is used, so getMessage returns the bare text
         * by default. With extra info the prefix is that text plus ": ", so "setConfiguration"
         * puts "setConfiguration: " in front of the resolved message, including in the
         * context-free fallback.
         */
        private String messagePrefix = "";

        public Error(Code code) {
            this.code = code;
        }

        /**
         * String concatenation turns a null additionalInfo into the text "null", so the prefix
         * becomes "null: ".
         */
        public Error(Code code, String additionalInfo) {
            this.code = code;
            this.messagePrefix = additionalInfo + ": ";
        }

        public Code getCode() {
            return code;
        }

        /**
         * The message text comes from the app resources through the given context, so it follows
         * that context's locale, and the prefix is added in front in every branch. A null context
         * skips the switch and returns the prefix plus a fixed English text, whatever the code is.
         */
        public String getMessage(Context context) {
            if (context == null) {
                return messagePrefix + "Uknown error";
            }

            switch (code)
            {
                case TIMEOUT:
                    return messagePrefix + context.getString(R.string.err_message_timout);
                case INSUFFICIENT_PERMISSION:
                    return messagePrefix + context.getString(R.string.err_message_permission);
                case INVALID_PARAMETER:
                    return messagePrefix + context.getString(R.string.err_message_invalid_parameter);
                case NO_CONNECTION:
                    return messagePrefix + context.getString(R.string.err_message_connection);
                case NOT_REGISTERED:
                    return messagePrefix + context.getString(R.string.err_message_register);
                case NOT_VALIDATED:
                    return messagePrefix + context.getString(R.string.err_message_validate);
                case NOT_SUBSCRIBED:
                    return messagePrefix + context.getString(R.string.err_message_subscribe);
                case SUBSCRIPTION_LIMIT_REACHED:
                    return messagePrefix + context.getString(R.string.err_message_subscribe_limit);
                case INVALID_CODE:
                    return messagePrefix + context.getString(R.string.err_message_invalid_code);
                case INVALID_EMAIL:
                    return messagePrefix + context.getString(R.string.err_message_invalid_email);
                case INVALID_PASSWORD:
                    return messagePrefix + context.getString(R.string.err_message_invalid_password);
                case EMAIL_NOT_VERIFIED:
                    return messagePrefix + context.getString(R.string.err_message_email_not_verified);
                case INVALID_CREDENTIALS:
                    return messagePrefix + context.getString(R.string.err_message_invalid_credentials);
                case NO_CURRENT_LOCATION_AVAILABLE:
                    return messagePrefix + context.getString(R.string.err_message_no_current_location);
                case EMAIL_ALREADY_IN_USE:
                    return messagePrefix + context.getString(R.string.err_message_email_in_use);
                case NO_CONTENT_AVAILABLE:
                    return messagePrefix + context.getString(R.string.err_message_no_content_available);
                case INVALID_SUBSCRITION:
                    return messagePrefix + context.getString(R.string.err_message_invalid_subscription);
                case INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD:
                    return messagePrefix + context.getString(R.string.err_message_incdent_lower_than_notify);
                case TRIAL_SUBSCRIPTION_NOT_ALLOWED:
                    return messagePrefix + context.getString(R.string.err_message_trial_subscription_not_allowed);
                case WEB_ONLY_SUBSCRIPTION_NOT_ALLOWED:
                    return messagePrefix + context.getString(R.string.err_message_web_only_subscription_not_allowed);
                case INVALID_EMAIL_ADRESS_OR_DOMAIN:
                    return messagePrefix + context.getString(R.string.err_message_invalid_email_or_domain);
                // Reached by UNKNOWN, the only constant without its own case, and by any constant
                // added later without one.
                default:
                    return messagePrefix + context.getString(R.string.err_message_unknown_error);
            }
        }
    }

    /**
     * Define possible portal urls
     */
    public enum PortalUrlType
    {
        /**
         * getPortalUrl passes the chosen value to Server.fetchPortalUrl unchanged; the enum has a
         * single constant.
         */
        ELEARNING
    }

    /**
     * Constants used for special language configuration
     */
    public static final String USE_CONFIGURATION_LANGUAGE = "use_configuration_language";

    /**
     * Is logging enabled or disabled.
     */
    static boolean loggingEnabled = true;

    /**
     * Broadcast actions
     */
    public final static class Action {
        /**
         * Broadcast when the app needs to register, validating or subscribing
         */
        public static final String REGISTER = "com.sytalin.sdk.REGISTER";

        /**
         * Broadcast when the app needs to ask for permissions
         */
        public static final String REQUEST_PERMISSIONS = "com.sytalin.sdk.REQUEST_PERMISSIONS";

        /**
         * Broadcast when location services are disabled.
         */
        public static final String CHECK_LOCATION_SERVICES = "com.sytalin.sdk.CHECK_LOCATION_SERVICES";

        /**
         * Broadcast when the allowed tracking methods may have changed.
         */
        public static final String ALLOWED_TRACKING_METHODS_CHANGED = "com.sytalin.sdk.ALLOWED_TRACKING_METHODS_CHANGED";

        /**
         * Broadcast when a new region has been detected.
         */
        public static final String NEW_REGION = "com.sytalin.sdk.NEW_REGION";

        /**
         * Broadcast when the phone number for validation has to be set
         */
        public static final String SET_PHONE_NUMBER = "com.sytalin.sdk.SET_PHONE_NUMBER";
    }

    /**
     * Region information flags, combinable as a bit mask:
     *   BASIC: Just the local assistance information summary
     *   CONTENT_NODES: The local content nodes
     *   RECENT_INCIDENTS: Recent incidents
     *   EMBASSIES: Embassies
     *   ASSISTANCE_INFORMATION: Details about the different assistance information items.
     *   THREAT_ASSESSMENTS: The local assessments regarding different threat types.
     *   IMAGES: Images are preloaded for the returned RegionInformation objects
     *           of getRegionInformationForRegions().
     *   STRUCTURE_NODES: Structure nodes
     *   POINT_OF_INTEREST: Points of interest
     *   ALL: All of the above
     */
    public static final class RegionInformationFlags {
        /**
         * The values are distinct powers of two, one bit each, so a sections argument combines
         * them with | and tests them with &. For example, CONTENT_NODES | EMBASSIES is 2 | 8 = 10,
         * and (10 & EMBASSIES) == EMBASSIES holds while (10 & IMAGES) is 0.
         */
        public static final int BASIC = 1;
        public static final int CONTENT_NODES = 2;
        public static final int RECENT_INCIDENTS = 4;
        public static final int EMBASSIES = 8;
        public static final int ASSISTANCE_INFORMATION = 16;
        public static final int THREAT_ASSESSMENTS = 32;
        public static final int IMAGES = 64;
        public static final int STRUCTURE_NODES = 128;
        public static final int POINT_OF_INTEREST = 256;
        /**
         * 511 is 2^9 - 1, with the nine low bits set, so ALL contains every flag above and x & ALL
         * equals x for any combination of them. A new flag would take the next power of two, 512,
         * and ALL would then become 1023.
         */
        public static final int ALL = 511; // 1 + 2 + 4 + 8 + 16 + 32 + 64 + 128 + 256

        /**
         * Only an exact single-flag value or exactly ALL has a name. A combination such as 3
         * (BASIC | CONTENT_NODES), zero, a negative value or any other number matches no branch
         * and returns the empty string, so this cannot describe a whole sections mask.
         */
        public static String toString(int flag) {
            Flag f;
            if (BASIC == flag) {
                f = Flag.BASIC; }
            else if (CONTENT_NODES == flag) {
                f = Flag.CONTENT_NODES; }
            else if (RECENT_INCIDENTS == flag) {
                f = Flag.RECENT_INCIDENTS; }
            else if (EMBASSIES == flag) {
                f = Flag.EMBASSIES; }
            else if (ASSISTANCE_INFORMATION == flag) {
                f = Flag.ASSISTANCE_INFORMATION; }
            else if (THREAT_ASSESSMENTS == flag) {
                f = Flag.THREAT_ASSESSMENTS; }
            else if (IMAGES == flag) {
                f = Flag.IMAGES; }
            else if (STRUCTURE_NODES == flag) {
                f = Flag.STRUCTURE_NODES; }
            else if (POINT_OF_INTEREST == flag) {
                f = Flag.POINT_OF_INTEREST; }
            else if (ALL == flag) {
                f = Flag.ALL; }
            else {
                return "";
            }
            // Flag does not override toString, so the enum name is returned: 64 yields "IMAGES"
            // and 511 yields "ALL".
            return f.toString();
        }

        /**
         * Mirrors the int constants by name and value, and is built from them so the numbers
         * cannot drift apart. getIntValue returns the number a constant was built with, so
         * Flag.STRUCTURE_NODES gives 128. The enum is package-private, so outside code sees only
         * the int constants and toString.
         */
        enum Flag {
            BASIC(RegionInformationFlags.BASIC),
            CONTENT_NODES(RegionInformationFlags.CONTENT_NODES),
            RECENT_INCIDENTS(RegionInformationFlags.RECENT_INCIDENTS),
            EMBASSIES(RegionInformationFlags.EMBASSIES),
            ASSISTANCE_INFORMATION(RegionInformationFlags.ASSISTANCE_INFORMATION),
            THREAT_ASSESSMENTS(RegionInformationFlags.THREAT_ASSESSMENTS),
            IMAGES(RegionInformationFlags.IMAGES),
            STRUCTURE_NODES(RegionInformationFlags.STRUCTURE_NODES),
            POINT_OF_INTEREST(RegionInformationFlags.POINT_OF_INTEREST),
            ALL(RegionInformationFlags.ALL);

            private int intValue;
            Flag(int value) {
                intValue = value;
            }
            public int getIntValue() { return this.intValue; }
        }
    }

    /**
     * Add an analytics entry
     *
     * @param context application context
     * @param type Type for this entry
     * @param entry JSONObject with the analytics entry.
     */
    public static void addAnalytics(Context context, String type, JSONObject entry)
    {
        // Passes straight through to Analytics.append; no registration or subscription check is
        // made here.
        Analytics.append(context, type, entry);
    }

    /**
     * Clears the stored preferences if a previous migration did not finish.
     *
     * @param context application context
     */
    public static void checkAbortedMigration(Context context)
    {
        // migrateFromOldRegistry sets the in-progress flag before writing the migrated credentials
        // and resets it to false only at the end of its successful chain. If the process stopped
        // in between, the flag is still set when this runs, and the stored preferences, including
        // the partly migrated values, are cleared so setup can start again. When no migration was
        // started, the preferences are left as they are.
        if (Preferences.isMigrationInProgress(context)) {
            Preferences.clearPreferences(context);
        }
    }

    /**
     * Set the phone number for validation.
     *
     * @param context application context
     */
    public static Promise<Void, Error, Void> setPhoneNumber(Context context, String phoneNumber)
    {
        // The checks run in this order and each one rejects synchronously, so the returned promise
        // is already settled. Not registered gives NOT_REGISTERED, a null or empty number gives
        // INVALID_PARAMETER, and a number that getValidPhoneNumber cannot normalize also gives
        // INVALID_PARAMETER. Only a number that passes all three reaches the server.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
        }
        else if ((phoneNumber == null) || phoneNumber.isEmpty()) {
            deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
        }
        else if (getValidPhoneNumber(phoneNumber).length() == 0) {
            deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
        }
        else {
            // getValidPhoneNumber runs a second time here to produce the value that is sent; for
            // the same input it yields the same digits as in the check above. If the international
            // format is "+41 44 123 45 67", the server receives "41441234567", without plus sign
            // or spaces.
            Server.setPhoneNumber(context, getValidPhoneNumber(phoneNumber))
                .done(new DoneCallback<Void>() {
                    public void onDone(Void voidResult) {
                        deferred.resolve(null);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    // Every network failure is reported as NO_CONNECTION, whatever the server or
                    // transport error was. The detail goes only to the log, and only while
                    // loggingEnabled is true.
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Check if required permissions are missing.
     *
     * @param context application context
     *
     * @return A string array of permissions that are missing.
     */
    public static String[] getMissingPermissions(Context context)
    {
        return SytalinUtilities.getMissingPermissions(context);
    }

    /**
     * Migrate an existing registration stored in old shared preferences into this registration.
     *
     * @param context application context
     * @param oldPreferences Handle for the old shared preferences.
     */
    public static Promise<Void, Error, Void> migrateFromOldRegistry(Context context, final SharedPreferences oldPreferences)
    {
        // An existing registration and a null oldPreferences both reject NO_CONTENT_AVAILABLE
        // before anything is read, so a current registration is not overwritten. The old store is
        // only read and never written, so after a failure below the same old preferences can be
        // migrated again.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
        }
        else if (oldPreferences == null)
        {
            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
        }
        else {
            final String receiverKey;
            final String api_password;
            final String password;
            final String password_hash;
            final String sms_password;
            final String deviceId;

            // Defaults to 1 when the old key is absent. The old store keeps the value as a string,
            // so a non-numeric value makes Integer.parseInt throw NumberFormatException out of
            // this method instead of rejecting the promise. The value 2 is the only one acted on
            // further down.
            int locationReportingAccuracy = 1;
            String s = oldPreferences.getString("location_reporting_accuracy", null);
            if (s != null) {
                locationReportingAccuracy = Integer.parseInt(s); }

            // Five old keys plus the device identifier must all be non-null. A single missing one
            // rejects NO_CONTENT_AVAILABLE and returns before clearPreferences, so the current
            // store keeps its content. Empty strings are not rejected here.
            receiverKey = oldPreferences.getString("receiverKey", null);
            api_password = oldPreferences.getString("api_password", null);
            password = oldPreferences.getString("password", null);
            password_hash= oldPreferences.getString("passwordHash", null);
            sms_password = oldPreferences.getString("sms_password", null);
            // The device identifier comes from the current device through SytalinUtilities, not
            // from the old preferences.
            deviceId = SytalinUtilities.getDeviceIdentifier(context);

            if ((receiverKey == null) || (api_password == null) || (password == null) || (password_hash == null) ||
                (sms_password == null) || (deviceId == null)) {

                deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                return deferred.promise();
            }

            final String languageId = Configuration.getCurrentLanguage(context);
            // The current language is needed for the nationality fetch below. Without it the
            // migration rejects with INVALID_PARAMETER, and nothing has been written yet.
            if ((languageId == null) || languageId.isEmpty()) {
                deferred.reject(new Error(Error.Code.INVALID_PARAMETER)); }

            else {
                // The order matters: the store is cleared first, then the in-progress flag is set,
                // and only then are the credentials written. An interruption after this point
                // leaves the flag set, which checkAbortedMigration detects on the next start.
                Preferences.clearPreferences(context);

                Preferences.setMigrationInProgress(context, true);

                // The registered flag is written before the server calls because getConfiguration
                // and setConfiguration, reached later in this chain, both reject NOT_REGISTERED
                // when isRegistered is false.
                Preferences.setRegistered(context, true);
                Preferences.setReceiverKey(context,receiverKey);
                Preferences.setApiPassword(context, api_password);
                Preferences.setSmsPassword(context, sms_password);
                Preferences.setPasswordHashSeed(context, password_hash);
                Preferences.setPassword(context, password);
                Preferences.setDeviceId(context, deviceId);

                // An old accuracy setting of 2 maps to country level tracking
                if (locationReportingAccuracy == 2) {
                    Preferences.setTrackingMethod(context, Configuration.TrackingMethod.COUNTRY.name());
                }

                // The receiver status decides the path. An active receiver continues with SIM,
                // subscription and downloads; an inactive one clears the store and rejects
                // NOT_VALIDATED; a network failure clears the store and rejects NO_CONNECTION. In
                // each failing case the values written above are cleared again.
                Server.fetchReceiverStatus(context)
                    .done(new DoneCallback<Server.ReceiverStatus>() {
                        @Override
                        public void onDone(Server.ReceiverStatus status) {
                            if (status.getActive()) {
                                // The current SIM is recorded as validated and the registration is
                                // marked subscribed, based on the active status alone. This lets
                                // isSubscribed, which gates the content getters, read true without
                                // a subscribeWithKey call.
                                Preferences.setValidatedSim(context, SytalinUtilities.getSimInfo(context));
                                Preferences.setSubscribed(context, true);

                                // The five downloads start together, and
                                // DefaultDeferredManager.when settles the combined promise. Its
                                // then runs after all five have resolved. Its fail runs on the
                                // first rejection with a OneReject, without waiting for the other
                                // downloads, which are not cancelled.
                                DeferredManager dm = new DefaultDeferredManager();
                                Promise<Void, Server.NetworkException, Void> p1 = Server.fetchAllSettings(context)
                                        .done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void result) {
                                    }
                                });

                                Promise<JSONObject, Server.NetworkException, Void> p2 = Server.fetchAllFlags(context)
                                    .done (new DoneCallback<JSONObject>() {
                                    @Override
                                    public void onDone(JSONObject result) {
                                    }
                                });

                                Promise<JSONArray, Server.NetworkException, Void> p3 = Server.fetchAllNationalities(context, languageId)
                                        .done (new DoneCallback<JSONArray>() {
                                    @Override
                                    public void onDone(JSONArray result) {
                                    }
                                });

                                // Regions are downloaded in "en" regardless of the current
                                // language; languageId is used for the nationalities only.
                                Promise<JSONArray, Server.NetworkException, Void> p4 = Server.fetchAvailableRegions(context, "en")
                                        .done (new DoneCallback<JSONArray>() {
                                    @Override
                                    public void onDone(JSONArray result) {
                                    }
                                });

                                Promise<JSONArray, Server.NetworkException, Void> p5 = Server.fetchAvailableLanguages(context)
                                        .done (new DoneCallback<JSONArray>() {
                                    @Override
                                    public void onDone(JSONArray result) {
                                    }
                                });

                                dm.when(p1, p2, p3, p4, p5).then(new DoneCallback<MultipleResults>() {
                                    @Override
                                    public void onDone(MultipleResults results) {
                                        // getConfiguration rebuilds a Configuration from the
                                        // server's active flag and customer group.
                                        // setConfiguration then sends it back through
                                        // applyConfiguration, which validates it and saves it
                                        // locally. This round trip gives the migrated registration
                                        // a stored configuration before the migration counts as
                                        // finished.
                                        Sytalin.getConfiguration(context)
                                            .done(new DoneCallback<Configuration>() {
                                                @Override
                                                public void onDone(Configuration configuration) {
                                                    Sytalin.setConfiguration(context, configuration)
                                                        .done(new DoneCallback<Void>() {
                                                            @Override
                                                            public void onDone(Void result) {
                                                                // These steps run only after the configuration was
                                                                // saved: the weekly settings timestamp is set to
                                                                // now, the wakeup reason to MIGRATED, and the
                                                                // background job is enqueued. The in-progress flag
                                                                // is reset last among the writes, so an interruption
                                                                // anywhere before it still counts as an aborted
                                                                // migration.
                                                                Preferences.setWeeklySettings(context, new Date().getTime());

                                                                Preferences.setWakeupReason(context, "MIGRATED");
                                                                BackgroundIntent.enqueueWork(context,new Intent(context, BackgroundIntent.class));
                                                                Preferences.setMigrationInProgress(context, false);

                                                                deferred.resolve(null);
                                                            }
                                                        })
                                                        .fail(new FailCallback<Error>() {
                                                            @Override
                                                            public void onFail(Error error) {
                                                                // A failure at this late stage also clears the
                                                                // store, so the registration, SIM and subscription
                                                                // written above are cleared with the rest. The Error
                                                                // from applyConfiguration is passed on unchanged,
                                                                // for example
                                                                // INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD or
                                                                // NO_CONNECTION.
                                                                Preferences.clearPreferences(context);
                                                                deferred.reject(error);
                                                                Log.e("Sytalin", "setConfiguration: " + error.getMessage(context));
                                                            }
                                                        });
                                                }
                                            })
                                            .fail(new FailCallback<Error>() {
                                                @Override
                                                public void onFail(Error error) {
                                                    Preferences.clearPreferences(context);
                                                    deferred.reject(error);
                                                    Log.e("Sytalin", "getConfiguration: " + error.getMessage(context));
                                                }
                                            });
                                    }
                                }).fail(new FailCallback<OneReject>() {
                                    @Override
                                    public void onFail(OneReject result) {
                                        // One rejected download is enough: the store is cleared
                                        // and NO_CONNECTION is reported, whatever the individual
                                        // cause was and whichever of the five downloads failed.
                                        Preferences.clearPreferences(context);
                                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                        Log.e("Sytalin", "One migrateFromOldRegistry to server failed..");
                                    }
                                });
                            }
                            else {
                                // The server does not report the receiver as active, so the
                                // migrated credentials are not kept and NOT_VALIDATED is returned
                                // after clearing.
                                Preferences.clearPreferences(context);
                                deferred.reject(new Error(Error.Code.NOT_VALIDATED));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            Preferences.clearPreferences(context);
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            Log.e("Sytalin", "getStatus failed..");
                        }
                    });
            }
        }

        return deferred.promise();
    }

    /**
     * Check if the SDK is registered. If the SDK is not registered yet, the app
     * should call registerWithKey() first.
     */
    public static boolean isRegistered(Context context)
    {
        // Reads the stored flag only; no server request is made, so the answer reflects local
        // state.
        return Preferences.isRegistered(context);
    }

    /**
     * Check if the registration has been validated
     */
    public static boolean isValidated(Context context)
    {
        // Both conditions must hold: the stored validated flag and
        // SytalinUtilities.isSimValidated. The stored flag alone is not enough.
        if (Preferences.isValidated(context)) {
            return SytalinUtilities.isSimValidated(context);
        }
        return false;
    }

    /**
     * Check if the registration has been subscribed
     */
    public static boolean isSubscribed(Context context)
    {
        // Reads the stored flag only. Within this class it is written by migrateFromOldRegistry
        // alone; subscribeWithKey does not set it itself.
        return Preferences.isSubscribed(context);
    }

    /**
     * Registers the application. This call is mandatory prior to any other method.
     *
     * @param context to reference the applications context.
     * @param registrationKey the registration key.
     * @return the registration id.
     */
    public static Promise<String, Error, Void> registerWithKey(final Context context, final String registrationKey)
    {
        // A registered SDK resolves at once with the stored registration id and ignores
        // registrationKey. A repeated call therefore makes no server request and does not create a
        // second registration.
        Deferred<String, Error, Void> deferred = new DeferredObject<>();

        if (isRegistered(context)) {
            deferred.resolve(Preferences.getRegistrationId(context));
        }
        else {
            // A null or empty key rejects before clearPreferences and deleteAllFiles, so a bad
            // argument leaves local data intact. Only the later language check rejects after the
            // wipe.
            if ((registrationKey == null) || registrationKey.isEmpty()) {
                deferred.reject(new Error(Error.Code.INVALID_PARAMETER)); }

            else {
                // Preferences and all files are wiped before the country check below. An
                // INVALID_PARAMETER rejection for a missing current language therefore returns with
                // the local data already removed.
                Preferences.clearPreferences(context);
                SytalinUtilities.deleteAllFiles(context);

                final String languageId = Configuration.getCurrentLanguage(context);
                if ((languageId == null) || languageId.isEmpty()) {
                    deferred.reject(new Error(Error.Code.INVALID_PARAMETER)); }

                else {
                    // Four requests run strictly one after another: register, then settings, then
                    // flags, then nationalities in the current language. A failure at any step
                    // rejects NO_CONNECTION and skips the rest, but steps that already succeeded
                    // are not undone here. The promise resolves with the registration id from the
                    // first step.
                    Server.registerReceiver(context, registrationKey, null)
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String registrationId) {

                                Server.fetchAllSettings(context).done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void unused) {

                                        Server.fetchAllFlags(context).done(new DoneCallback<JSONObject>() {
                                            @Override
                                            public void onDone(JSONObject result) {

                                                Server.fetchAllNationalities(context, languageId).done(new DoneCallback<JSONArray>() {
                                                    @Override
                                                    public void onDone(JSONArray result) {

                                                        // Reached only after the last download. The weekly
                                                        // settings timestamp is set to now, the wakeup
                                                        // reason to REGISTER, and the background job is
                                                        // queued before the id is handed back.
                                                        Preferences.setWeeklySettings(context, new Date().getTime());

                                                        Preferences.setWakeupReason(context, "REGISTER");
                                                        BackgroundIntent.enqueueWork(context,new Intent(context, BackgroundIntent.class));

                                                        deferred.resolve(registrationId);
                                                    }
                                                })
                                                .fail(new FailCallback<Server.NetworkException>() {
                                                    @Override public void onFail(Server.NetworkException networkException) {
                                                        if (loggingEnabled)
                                                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                                    }
                                                });
                                            }
                                        })
                                        .fail(new FailCallback<Server.NetworkException>() {
                                            @Override
                                            public void onFail(Server.NetworkException networkException) {
                                                if (loggingEnabled)
                                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                            }
                                        });
                                    }
                                })
                                    .fail(new FailCallback<Server.NetworkException>() {
                                        @Override
                                        public void onFail(Server.NetworkException networkException) {
                                            if (loggingEnabled)
                                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                        }
                                    });
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }
            }
         }

        return deferred.promise();
    }

    /**
     * Subscribe the registration with a subscription key.
     *
     * @param context to reference the applications context.
     * @param subscriptionKey the subscription key.
     */
    public static Promise<Void, Error, Void> subscribeWithKey(final Context context, final String subscriptionKey)
    {
        // Requires a registration; a null or empty key rejects INVALID_PARAMETER without a
        // request. After Server.assignSubscription succeeds, settings, regions in "en" and
        // languages are refreshed one after another. The promise resolves only when the language
        // list arrives, so all three downloads have completed by then.
        final Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if ((subscriptionKey != null) && !subscriptionKey.isEmpty()) {
            Server.assignSubscription(context, subscriptionKey)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void unused) {

                        Server.fetchAllSettings(context).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void unused) {

                                // Regions are fetched in "en" here too, the same language that
                                // getAvailableRegions uses when called without a language
                                // argument.
                                Server.fetchAvailableRegions(context, "en").done(new DoneCallback<JSONArray>() {
                                    @Override
                                    public void onDone(JSONArray result) {

                                        Server.fetchAvailableLanguages(context).done(new DoneCallback<JSONArray>() {
                                            @Override
                                            public void onDone(JSONArray result) {
                                                deferred.resolve(null);
                                            }
                                        })
                                        .fail(new FailCallback<Server.NetworkException>() {
                                            @Override
                                            public void onFail(Server.NetworkException networkException) {
                                                if (loggingEnabled)
                                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                            }
                                        });
                                    }
                                })
                                .fail(new FailCallback<Server.NetworkException>() {
                                    @Override
                                    public void onFail(Server.NetworkException networkException) {
                                        if (loggingEnabled)
                                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                    }
                                });
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        // The server error code selects the Error: 3 gives
                        // SUBSCRIPTION_LIMIT_REACHED, 4 INVALID_SUBSCRITION, 5
                        // TRIAL_SUBSCRIPTION_NOT_ALLOWED, 6 WEB_ONLY_SUBSCRIPTION_NOT_ALLOWED, any
                        // other non-zero code UNKNOWN, and 0 NO_CONNECTION. For example, a code of
                        // 7 rejects UNKNOWN. Failures of the three follow-up downloads map to
                        // NO_CONNECTION instead.
                        if (networkException.errorCode == 3)
                            deferred.reject(new Error(Error.Code.SUBSCRIPTION_LIMIT_REACHED));
                        else if (networkException.errorCode == 4)
                            deferred.reject(new Error(Error.Code.INVALID_SUBSCRITION));
                        else if (networkException.errorCode == 5)
                            deferred.reject(new Error(Error.Code.TRIAL_SUBSCRIPTION_NOT_ALLOWED));
                        else if (networkException.errorCode == 6)
                            deferred.reject(new Error(Error.Code.WEB_ONLY_SUBSCRIPTION_NOT_ALLOWED));
                        else if (networkException.errorCode != 0)
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        else
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }
        else {
            error = new Error(Error.Code.INVALID_PARAMETER);
            deferred.reject(error);
        }

        return deferred.promise();
    }

    /**
     * Unregisters the application.
     *
     * @param context to reference the applications context.
     */
    public static Promise<Void, Error, Void> unregister(Context context)
    {
        // Only Server.unsubscribe is called; this method itself clears no local preference or
        // file. The promise follows the outcome of that single request.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED)); }

        else
        {
            Server.unsubscribe(context)
                .done(new DoneCallback<Void>() {
                    public void onDone(Void unused) {
                        deferred.resolve(null); }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }
        return deferred.promise();
    }

    /**
     * Set the push messaging token.
     *
     * @param context application context.
     * @param instanceId the device token
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> setMessagingToken(Context context, String instanceId)
    {
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context))
        {
            // Without a registration the token cannot be handled yet
            Log.d("Sytalin", "Not Registered - We are not ready to handle the push token yet");
            deferred.resolve(null);
        }
        else if ((instanceId == null) || (instanceId.isEmpty())) {
            // The registration check comes first, so an unregistered SDK resolves even for a null
            // or empty token. INVALID_PARAMETER is returned only once the SDK is registered.
            deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
        }
        else {
            // The token is sent through Server.setRegistrationId; this method keeps no local copy
            // of it.
            Server.setRegistrationId(context, instanceId)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void unused) {
                            deferred.resolve(null);
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Forward a FirebaseMessagingService.onMessageReceived to the SDK.
     *
     * @param context application context.
     * @param remoteMessage the Object created in the class extending FirebaseMessagingService
     */
    public static void forwardRemoteMessage(final Context context, final RemoteMessage remoteMessage)
    {
        // This is called in any way (even if not registered)
        Preferences.setWakeupReason(context, "REMOTE");
        BackgroundIntent.enqueueWork(context,new Intent(context, BackgroundIntent.class));

        // Three early exits follow in this order: an empty data map, no registration, no
        // subscription. The REMOTE job queued above runs in every case, while the fetches below
        // need all three checks to pass. A null remoteMessage throws NullPointerException here,
        // after the job was queued.
        if (remoteMessage.getData().size() < 1) {
            return; }

        else if (!isRegistered(context)) {
            return; }

        else if (!isSubscribed(context)) {
            return; }

        // An empty id or "0" means no incident. For any other id, both the local and the world
        // incident feeds are refreshed in the current language. Their promises are not observed,
        // so failures here produce no result for the caller.
        String incidentId = remoteMessage.getData().get("incidentId");
        if ((incidentId != null) && (incidentId.length() > 0) && !incidentId.equals("0")) {
            Server.fetchIncidents(context, Configuration.getCurrentLanguage(context));
            Server.fetchWorldIncidents(context, Configuration.getCurrentLanguage(context));
        }
        // The travel booking refresh runs on every message that passed the checks above, whatever
        // keys the payload contains.
        Server.fetchTravelBooking(context);

        String chatKey = remoteMessage.getData().get("chatAccessKey");
        // Same rule as for incidentId: chat sessions are refreshed only for a non-empty key other
        // than "0".
        if ((chatKey != null) && (chatKey.length() > 0) && !chatKey.equals("0")) {
            Server.fetchChatSessions(context);
        }
    }

    /**
     * Send the current position to the server in background.
     *
     * @param context application context.
     * @param forceSendAllInfo Force send all information in any case.
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> sendPositionByNetwork(Context context, Boolean forceSendAllInfo)
    {
        // The promise resolves as soon as the job is queued, so it says nothing about whether the
        // position reached the server.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
        }
        else
        {
            Preferences.setWakeupReason(context, "MANUAL");
            Preferences.setBackgroundIntentTime(context, 0); // Outdate information

            // forceSendAllInfo is a Boolean, so a null value throws NullPointerException when
            // unboxed in the if below. The extras use 1 as their on value: forceSendAllInfo is
            // added only when requested, hardRefresh on every call.
            Intent intent = new Intent(context, BackgroundIntent.class);
            if (forceSendAllInfo) {
                intent.putExtra("forceSendAllInfo", 1);
            }
            intent.putExtra("hardRefresh", 1);

            BackgroundIntent.enqueueWork(context,intent);

            deferred.resolve(null);
        }

        return deferred.promise();
    }

    /**
     * Sends the current position and settings via SMS. Requires the SEND_SMS permission.
     *
     * @param context application's context
     * @param forceSendAllInfo If true, then the auto generated sms will include all information
     * @return nothing interesting.
     */
    @Deprecated
    public static Promise<Void, Error, Void> sendPositionBySMS(Context context, Boolean forceSendAllInfo)
    {
        // On this deprecated path the SEND_SMS permission is checked here, and sendPhoneStatusSms
        // gets true as third argument and no Activity. The promise is settled before returning,
        // from the boolean result.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED)); }

        else {
            if (!SytalinUtilities.hasPermissions(context, new String[]{"android.permission.SEND_SMS"}))
                deferred.reject(new Error(Error.Code.INSUFFICIENT_PERMISSION));
            else if (SytalinUtilities.sendPhoneStatusSms(context, forceSendAllInfo, true, null, 0))
                deferred.resolve(null);
            else
                deferred.reject(new Error(Error.Code.UNKNOWN)); }

        return deferred.promise();
    }

    /**
     * Sends the current position and settings via SMS.
     *
     * @param context application's context
     * @param forceSendAllInfo If true, then the auto generated sms will include all information
     * @param activity for use with the PendingIntent's
     * @param actionButtonRequestCode for use with the PendingIntent's
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> sendPositionBySMS(Context context, Boolean forceSendAllInfo, Activity activity, int actionButtonRequestCode)
    {
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        // Unlike the deprecated overload, no permission check is made here. The Activity and
        // request code are passed on with false as third argument, and a false result from
        // sendPhoneStatusSms becomes UNKNOWN.
        if (SytalinUtilities.sendPhoneStatusSms(context, forceSendAllInfo, false, activity, actionButtonRequestCode))
            deferred.resolve(null);
        else
            deferred.reject(new Error(Error.Code.UNKNOWN));

        return deferred.promise();
    }

    /**
     * Call this method when the user resumes the app.
     *
     * @param context app context.
     */
    public static void onResume(Context context)
    {
        // An unregistered app gets no job. Otherwise the wakeup reason APP ACTIVE is stored, the
        // background time is reset to 0, and a job is queued without extras, unlike
        // sendPositionByNetwork and refreshPosition, which add hardRefresh.
        if (!isRegistered(context)) {
            return; }

        Preferences.setWakeupReason(context, "APP ACTIVE");
        Preferences.setBackgroundIntentTime(context, 0); // Outdate information

        BackgroundIntent.enqueueWork(context,new Intent(context, BackgroundIntent.class));
    }

    /**
     * Refresh the phone and position status without reporting to the server.
     *
     * @param context app context.
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> refreshPosition(Context context)
    {
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED)); }

        else
        {
            Preferences.setWakeupReason(context, "REFRESH");
            Preferences.setBackgroundIntentTime(context, 0); // Outdate information

            Intent intent = new Intent(context, BackgroundIntent.class);
            intent.putExtra("hardRefresh", 1);
            // skipReportToServer is what separates this from sendPositionByNetwork: both set
            // hardRefresh and reset the background time, but this one asks the job not to report.
            intent.putExtra("skipReportToServer", 1);

            BackgroundIntent.enqueueWork(context,intent);

            deferred.resolve(null);
        }

        return deferred.promise();
    }

    /**
     * Sets the configuration of the SDK settings.
     *
     * @param context app context.
     * @param configuration a valid configuration object
     *
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> setConfiguration(final Context context, final Configuration configuration)
    {
        // Wraps applyConfiguration's promise in a new deferred and forwards its result and Error
        // unchanged.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        applyConfiguration(context, configuration)
            .done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    deferred.resolve(null);
                }
            })
            .fail(new FailCallback<Error>() {
                @Override
                public void onFail(Error error) {
                    deferred.reject(error);
                }
            });

        return deferred.promise();
    }

    /**
     * Sets the configuration of the SDK settings from a configuration json object.
     *
     * @param context app context.
     * @param configurationJSON the configuration as json
     *
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> setConfigurationFromJSON(final Context context, JSONObject configurationJSON)
    {
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        // Configuration.fromJson returning null is the only check here, and it maps to
        // INVALID_PARAMETER. The remaining validation happens in applyConfiguration, as for
        // setConfiguration.
        Configuration configuration = Configuration.fromJson(context, configurationJSON);

        if (configuration == null) {
            deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
        }
        else {
            applyConfiguration(context, configuration)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            deferred.resolve(null);
                        }
                    })
                    .fail(new FailCallback<Error>() {
                        @Override
                        public void onFail(Error error) {
                            deferred.reject(error);
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Validates in a fixed order and rejects on the first problem: registration; a non-null
     * configuration with preferred language and translation method; the language against the
     * stored language list; incident method against notification method; regions of interest
     * against the stored regions. Then four server calls run in parallel, and the preferred
     * language and the configuration are saved locally only after all four have succeeded.
     */
    private static Promise<Void, Error, Void> applyConfiguration(final Context context, final Configuration configuration)
    {
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        // Assigned on the two paths that fall through to the shared reject at the end; paths that
        // reject directly return before that point.
        final Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
        }
        else {
            // The null check on configuration comes first so that mPreferredLanguage is not read
            // from a null object. A null configuration, language or translation method rejects
            // INVALID_PARAMETER.
            String language = (configuration != null) ? configuration.mPreferredLanguage : null;
            if ((configuration == null) || (language == null) || (configuration.mTranslationMethod == null)) {
                error = new Error(Error.Code.INVALID_PARAMETER);
            }
            else {
                // An empty language becomes "en", and "en" is accepted without a lookup. Any other
                // value needs an entry in the stored availablelanguages.json for the configured
                // translation method; without one it is replaced by "en" rather than rejected. For
                // example, "de" with no matching entry is sent and saved as "en", while a missing
                // file rejects NO_CONTENT_AVAILABLE and a read error rejects UNKNOWN.
                if (language.length() == 0) {
                    language = "en";
                }
                else if (!language.equals("en")) {
                    try {
                        // Fall back to "en" if the language is not in the available languages list
                        JSONArray languages = SytalinUtilities.readDecryptedArray(context, "availablelanguages.json");
                        if (languages != null) {
                            if (SytalinUtilities.findTranslationEntry(languages, configuration.mTranslationMethod, language) == null) {
                                language = "en";
                            }
                        } else {
                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                            return deferred.promise();
                        }
                    }
                    catch (Exception e) {
                        error = new Error(Error.Code.UNKNOWN);
                        deferred.reject(error);
                        return deferred.promise();
                    }
                }

                // The incident method must cover the notification method
                Configuration.IncidentMethod incidentMethod = Enum.valueOf(Configuration.IncidentMethod.class, configuration.mIncidentMethod.name());
                // Both methods are converted by constant name with Enum.valueOf, so the
                // configuration's method types only need constants with matching names. A name
                // missing in the target enum throws IllegalArgumentException and a null method
                // throws NullPointerException; neither is caught here.
                Configuration.NotificationMethod notificationMethod = Enum.valueOf(Configuration.NotificationMethod.class, configuration.mNotificationMethod.name());
                // REGIONS_AND_NEARBY and CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY reject when the
                // incident method is CURRENTCOUNTRY_AND_NEARBY, and WORLD notifications need WORLD
                // incidents. Other notification methods pass with any incident method. For
                // example, notification WORLD with incident CURRENTCOUNTRY_AND_NEARBY rejects
                // INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD.
                if (notificationMethod == Configuration.NotificationMethod.REGIONS_AND_NEARBY) {
                    if (incidentMethod == Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY) {
                        deferred.reject(new Error(Error.Code.INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD));
                        return deferred.promise();
                    }
                }
                else if (notificationMethod == Configuration.NotificationMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY) {
                    if (incidentMethod == Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY) {
                        deferred.reject(new Error(Error.Code.INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD));
                        return deferred.promise();
                    }
                }
                else if (notificationMethod == Configuration.NotificationMethod.WORLD)
                {
                    if (incidentMethod != Configuration.IncidentMethod.WORLD) {
                        deferred.reject(new Error(Error.Code.INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD));
                        return deferred.promise();
                    }
                }

                // Every region of interest must be one of the available regions
                try {
                    // The stored region list is loaded with a null language. If the list is
                    // missing, the check is skipped and the configuration proceeds; a null
                    // mRegionsOfInterest passes too. An exception while loading or searching
                    // rejects UNKNOWN.
                    JSONArray regions = SytalinUtilities.loadAvailableRegions(context, null);
                    if (regions != null)
                    {
                        if (configuration.mRegionsOfInterest != null) {
                            for (String regionOfInterest : configuration.mRegionsOfInterest)
                            {
                                // Each region of interest is matched by description, and the first
                                // one not found rejects INVALID_PARAMETER, so one unknown entry
                                // blocks the whole configuration.
                                if (SytalinUtilities.findCountry(regions, regionOfInterest, null, null) == null) {
                                    deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                                    return deferred.promise();
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    if (loggingEnabled)
                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    error = new Error(Error.Code.UNKNOWN);
                    deferred.reject(error);
                    return deferred.promise();
                }

                // language may have been replaced by "en" above and is not final, so this final
                // copy lets the success callback store the same value that p4 sends.
                final String languageId = language;
                final DeferredManager dm = new DefaultDeferredManager();
                // The active flag, customer group, message settings and language do not depend on
                // each other's results, so they go to the server in parallel rather than in a
                // chain.
                Promise<Void, Server.NetworkException, Void> p1 = Server.setReceiverActive(context, configuration.mServiceEnabled)
                    .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                    }
                });

                Promise<Void, Server.NetworkException, Void> p2 = Server.setCustomerGroupId(context, configuration.mCustomerGroupId)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                        }
                    });

                Promise<Void, Server.NetworkException, Void> p3 = Server.setMessageConfiguration(context, configuration)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                        }
                    });

                Promise<Void, Server.NetworkException, Void> p4 = Server.setLanguageId(context, language)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                        }
                    });

                // Local state changes only inside then, after all four calls have resolved. A
                // single rejection leaves the stored language and configuration as they were and
                // reports NO_CONNECTION, although the server may already have accepted some of the
                // other calls.
                dm.when(p1, p2, p3, p4)
                    .then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {

                            Preferences.setPreferredLanguage(context, languageId);
                            configuration.save(context);

                            deferred.resolve(null);
                        }
                    })
                    .fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject result) {
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            Log.e("Sytalin", "One set configuration call failed..");
                        }
                    });
                return deferred.promise();
            }
        }

        // Reached only for NOT_REGISTERED and INVALID_PARAMETER; the promise is settled before the
        // caller receives it.
        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Gets the current configuration of SDK settings.
     *
     * @param context app context.
     * @return fetched configuration object.
     */
    public static Promise<Configuration, Error, Void> getConfiguration(Context context)
    {
        // Two server reads run in sequence: the active flag, then the customer group.
        // Configuration.createAndSave receives these two values with the context, and its result
        // is resolved. A failure of either read rejects NO_CONNECTION.
        final Deferred<Configuration, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        // context is not declared final, so this final copy is what the anonymous callbacks
        // capture.
        final Context fContext = context;
        Server.fetchReceiverActive(context)
            .done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(final Boolean serviceEnabled) {

                    Server.fetchCustomerGroupId(fContext)
                        .done(new DoneCallback<String>() {
                            @Override
                            public void onDone(final String customerGroupId) {
                                Configuration configuration = Configuration.createAndSave(fContext, serviceEnabled, customerGroupId);
                                deferred.resolve(configuration);
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }
            })
            .fail(new FailCallback<Server.NetworkException>() {
                public void onFail(Server.NetworkException networkException) {
                    if (loggingEnabled)
                        Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                    deferred.reject(new Error(Error.Code.NO_CONNECTION));
                }
            });

        return deferred.promise();
    }

    /**
     * Resolves a valid phone number or returns an empty string if the number is not valid.
     *
     * @param phone phone number with a leading + sign
     * @return valid international phone number without + and spaces
     */
    public static String getValidPhoneNumber(String phone)
    {
        // The number is parsed twice, once inside isValidPhoneNumber and once here for formatting,
        // because the check returns only a boolean. An invalid number gives the empty string
        // rather than null, which setPhoneNumber tests with length() == 0.
        boolean isValid = isValidPhoneNumber(phone);
        if (!isValid) {
            return ""; }

        // Format internationally, then strip the plus sign and spaces
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(phone.toString(), null);
        } catch (NumberParseException e) {
            return "";
        }
        // isValid is true at this point. INTERNATIONAL format adds a plus, the country code and
        // spaces, which are then removed, so "+41 44 123 45 67" becomes "41441234567".
        return isValid ? phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace("+","").replace(" ","") : "";
    }

    /**
     * Checks for a valid phone number format that has a leading + sign
     *
     * @param phone phone number
     * @return true if phone number is valid, otherwise false
     */
    public static boolean isValidPhoneNumber(String phone)
    {
        // With a null default region, libphonenumber needs the number in international form, so
        // the leading plus is checked first. Null, empty or national input such as "044 123 45 67"
        // returns false without parsing. A parse failure also gives false, and isValidNumber then
        // checks the number against the rules for its country.
        if ((phone == null) || (phone.length() == 0) || (phone.charAt(0) != '+')) {
            return false; }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(phone.toString(), null);
        } catch (NumberParseException e) {
            return false;
        }
        return phoneUtil.isValidNumber(phoneNumber);
    }

    // Polls the receiver status every 5 seconds until it is active or the retries are used up
    private static void retrySimChangeDetection(final Context context, final Deferred<Void, Error, Void> deferred) {
        // Each call makes one status request. An active receiver stores the current SIM as
        // validated and resolves. A network failure rejects NO_CONNECTION at once with no further
        // retry. An inactive answer uses up one retry from the shared counter.
        Server.fetchReceiverStatus(context)
            .done(new DoneCallback<Server.ReceiverStatus>() {
                @Override
                public void onDone(Server.ReceiverStatus status) {
                    if (status.getActive()) {
                        Preferences.setValidatedSim(context, SytalinUtilities.getSimInfo(context));
                        deferred.resolve(null);
                    }
                    else {
                        // Pre-decrement: the counter drops before the comparison. Starting from
                        // 10, checks continue while the new value is above zero, giving 10
                        // requests with 9 waits of 5000 ms between them. Starting from 0, the
                        // value becomes -1 and the first inactive answer rejects TIMEOUT.
                        if (--retryCount > 0) {
                            // new Handler() binds to the Looper of the thread running this
                            // callback, so that thread needs one or the constructor throws. The
                            // retry then runs on that thread 5000 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    retrySimChangeDetection(context, deferred);
                                }}, 5000);
                        }
                        else {
                            deferred.reject(new Error(Error.Code.TIMEOUT));
                        }
                    }
                }
            })
            .fail(new FailCallback<Server.NetworkException>() {
                @Override
                public void onFail(Server.NetworkException networkException) {
                    if (loggingEnabled)
                        Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                    deferred.reject(new Error(Error.Code.NO_CONNECTION));
                }
            });
    }

    /**
     * Set phone number and start validation.
     *
     * @param context app context.
     * @return nothing interesting.
     */
    @Deprecated
    public static Promise<Void, Error, Void> setPhoneNumberBySMS(final Context context)
    {
        // The steps run in order: the phone number is invalidated on the server, the status SMS is
        // sent, then the SIM change is polled. A failed invalidation rejects NO_CONNECTION before
        // any SMS, and a failed SMS rejects UNKNOWN without polling. A missing SEND_SMS permission
        // rejects INSUFFICIENT_PERMISSION before the server is contacted.
        final Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if (SytalinUtilities.hasPermissions(context, new String[] {"android.permission.SEND_SMS"}))
        {
            Server.invalidatePhoneNumber(context)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void unused) {
                        if (SytalinUtilities.sendPhoneStatusSms(context, false, true, null, 0)) {
                            // Poll up to 10 times for the SIM change
                            retryCount = 10;
                            retrySimChangeDetection(context, deferred);
                        }
                        else {
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }
        else {
            error = new Error(Error.Code.INSUFFICIENT_PERMISSION);
            deferred.reject(error);
        }

        return deferred.promise();
    }

    /**
     * Set phone number and start validation.
     *
     * @param context app context.
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> setPhoneNumberBySMS(final Context context, final Activity activity, final int requestCode)
    {
        // Unlike the deprecated overload, no permission check is made here. The Activity and
        // request code go to sendPhoneStatusSms with false as third argument; polling and error
        // mapping are the same.
        final Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        if (!isRegistered(context))
        {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
        }
        else
        {
            Server.invalidatePhoneNumber(context)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void unused) {
                        if (SytalinUtilities.sendPhoneStatusSms(context, false, false, activity, requestCode)) {
                            // Poll up to 10 times for the SIM change
                            retryCount = 10;
                            retrySimChangeDetection(context, deferred);
                        }
                        else {
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Validate the phone number with the received code.
     *
     * @param context app context.
     * @param code the validation code.
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> validatePhoneNumberWithCode(final Context context, String code)
    {
        // A code the server rejects gives INVALID_CODE, and only an accepted code records the
        // current SIM as validated. A null or empty code rejects INVALID_PARAMETER without a
        // request.
        final Deferred<Void, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if ((code != null) && !code.isEmpty()) {
            Server.validateVerificationCode(context, code)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean valid) {
                        if (valid) {
                            Preferences.setValidatedSim(context, SytalinUtilities.getSimInfo(context));
                            deferred.resolve(null);
                        }
                        else {
                            deferred.reject(new Error(Error.Code.INVALID_CODE));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }
        else {
            error = new Error(Error.Code.INVALID_PARAMETER);
            deferred.reject(error);
        }

        return deferred.promise();
    }

    /**
     * Check once whether the SIM change has been detected.
     *
     * @param context app context.
     * @return nothing interesting.
     */
    public static Promise<Void, Error, Void> forceDetectSimChange(Context context)
    {
        // With retryCount at 0, exactly one status request is made: active resolves, inactive
        // rejects TIMEOUT at once. Setting the shared counter also cuts short an SMS validation
        // poll running at the same time, whose next inactive answer then rejects TIMEOUT.
        Deferred<Void, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED)); }

        else
        {
            Sytalin.retryCount = 0;
            retrySimChangeDetection(context, deferred);
        }

        return deferred.promise();
    }

    /**
     * Retrieve the validated phone number with a leading + sign.
     *
     * @param context app context.
     * @return the phone number, or an empty string if none is known.
     */
    public static Promise<String, Error, Void> getValidatedPhoneNumber(Context context)
    {
        // Needs registration and isValidated, which combines the stored flag with the SIM check;
        // only then is the server asked. The server number has no plus, so one is added:
        // "41441234567" resolves to "+41441234567", and an empty number resolves to "" rather than
        // "+".
        final Deferred<String, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if (isValidated(context)) {
            Server.fetchReceiverStatus(context)
                .done(new DoneCallback<Server.ReceiverStatus>() {
                    @Override
                    public void onDone(Server.ReceiverStatus status) {
                        deferred.resolve(status.getPhoneNumber().length() > 0 ? "+" + status.getPhoneNumber() : "");
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }
        else {
            error = new Error(Error.Code.NOT_VALIDATED);
            deferred.reject(error);
        }

        return deferred.promise();
    }

    /**
     * Retrieve the Registration Id from storage for registered user.
     *
     * @param context app context.
     * @return The registration id.
     */
    public static String getRegistrationId(Context context)
    {
        return Preferences.getRegistrationId(context);
    }

    /**
     * Retrieve the support email address.
     *
     * @param context app context.
     * @return The support email address.
     */
    public static String getSupportEmail(Context context)
    {
        return Preferences.getSupportEmail(context);
    }

    /**
     * Check if the user has the role of a system admin.
     *
     * @param context app context.
     * @return true if the user has administrative permissions, otherwise false.
     */
    public static boolean isAdmin(Context context)
    {
        return Preferences.isAdmin(context);
    }

    /**
     * Retrieve a url for one of the portal pages.
     *
     * @param context app context.
     * @return the portal url.
     */
    public static Promise<URL, Error, Void> getPortalUrl(Context context, PortalUrlType url)
    {
        // Needs registration and subscription. On failure, server error code 1 gives
        // INVALID_CREDENTIALS, any other non-zero code gives UNKNOWN, and 0 gives NO_CONNECTION.
        Deferred<URL, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
        }
        else {
            Server.fetchPortalUrl(context, url)
                .done(new DoneCallback<URL>() {
                    @Override
                    public void onDone(URL url) {
                        deferred.resolve(url);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    public void onFail(Server.NetworkException networkException) {
                        if (networkException.errorCode == 1)
                            deferred.reject(new Error(Error.Code.INVALID_CREDENTIALS));
                        else if (networkException.errorCode != 0)
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        else
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Retrieve an api token.
     *
     * @param context app context.
     * @return The resolved token.
     */
    public static Promise<ApiToken, Error, Void> getApiToken(Context context)
    {
        // Uses the same guards and error mapping as getPortalUrl; the ApiToken from the server is
        // resolved as is, with no local caching here.
        Deferred<ApiToken, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
            deferred.reject(error);
        }
        else if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
        }
        else
        {
            Server.fetchApiToken(context)
                .done(new DoneCallback<ApiToken>() {
                    @Override
                    public void onDone(ApiToken apiToken) {
                        deferred.resolve(apiToken);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    public void onFail(Server.NetworkException networkException) {
                        if (networkException.errorCode == 1)
                            deferred.reject(new Error(Error.Code.INVALID_CREDENTIALS));
                        else if (networkException.errorCode != 0)
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        else
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Check if the world incident feed is allowed for the user.
     *
     * @param context app context.
     * @return true if the world incident feed is allowed
     */
    public static boolean isWorldIncidentFeedAllowed(Context context)
    {
        return Preferences.isAllowWorldIncidentFeed(context);
    }

    /**
     * Retrieve the agreements of the user.
     *
     * @param context app context.
     * @return the available agreements
     */
    public static Promise<Agreement[], Error, Void> getAgreements(final Context context)
    {
        // Agreements are cached for 5 minutes in availableagreements.json. Within that window the
        // file is read, and a missing file rejects NO_CONTENT_AVAILABLE; otherwise the server is
        // asked, and a null answer falls back to the file. For example, a stored time 120000 ms
        // ago reads the file, while one 400000 ms ago asks the server. NOT_REGISTERED and
        // NOT_SUBSCRIBED are collected in error and rejected at the end.
        final Deferred<Agreement[], Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isRegistered(context)) {
            error = new Error(Error.Code.NOT_REGISTERED);
        }
        else if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
        }
        else {
            // 5 × 60 × 1000 = 300000 ms. A stored time of 0 gives a difference equal to the
            // current epoch milliseconds, far outside the window, so that call goes to the server.
            // A stored time in the future gives a negative difference and reads the file.
            final long AGREEMENTS_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
            if ((new Date().getTime() - Preferences.getAvailableAgreementsTime(context)) < AGREEMENTS_CACHE_TIMEOUT) {
                try {
                    JSONArray agreements = SytalinUtilities.readDecryptedArray(context, "availableagreements.json");
                    if (agreements == null) {
                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                    else {
                        // loadAgreements settles asynchronously, and its Error is passed on
                        // unchanged.
                        Agreement.loadAgreements(context, agreements)
                            .done(new DoneCallback<Agreement[]>() {
                                @Override
                                public void onDone(Agreement[] result) {
                                    deferred.resolve(result);
                                }
                            })
                            .fail(new FailCallback<Error>() {
                                @Override
                                public void onFail(Error error) {
                                    deferred.reject(error);
                                }
                            });
                    }
                }
                catch (Exception e) {
                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    deferred.reject(new Error(Error.Code.UNKNOWN));
                }
            }
            else {
                Server.fetchAgreements(context)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {

                            try {
                                if (jsonArray != null) {
                                    Agreement.loadAgreements(context, jsonArray)
                                        .done(new DoneCallback<Agreement[]>() {
                                            @Override
                                            public void onDone(Agreement[] result) {
                                                deferred.resolve(result);
                                            }
                                        })
                                        .fail(new FailCallback<Error>() {
                                            @Override
                                            public void onFail(Error error) {
                                                deferred.reject(error);
                                            }
                                        });
                                }
                                else {
                                    // A null server answer falls back to the stored file, and a
                                    // missing file rejects NO_CONTENT_AVAILABLE.
                                    JSONArray agreements = SytalinUtilities.readDecryptedArray(context, "availableagreements.json");
                                    if (agreements == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                        return;
                                    }
                                    Agreement.loadAgreements(context, agreements)
                                        .done(new DoneCallback<Agreement[]>() {
                                            @Override
                                            public void onDone(Agreement[] result) {
                                                deferred.resolve(result);
                                            }
                                        })
                                        .fail(new FailCallback<Error>() {
                                            @Override
                                            public void onFail(Error error) {
                                                deferred.reject(error);
                                            }
                                        });
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
            }

            return deferred.promise();
        }

        // Shared rejection for the two guard failures; the other paths have already returned the
        // promise above.
        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Retrieve all information that is available for the given regions.
     *
     * @param context app context.
     * @param regions region descriptions
     * @param sections combination of RegionInformationFlags
     * @return the region information
     */
    public static Promise<RegionInformation[], Error, Void> getRegionInformationForRegions(final Context context, String[] regions, int sections)
    {
        // Checks subscription only, not registration. Each description is mapped to its regionId
        // and md5 from the stored regions, and the information is first tried from the cache. If
        // any region is missing, all regions are fetched in one server request and loaded again.
        Error error;

        final Deferred<RegionInformation[], Error, Void> deferred = new DeferredObject<>();
        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        try {
            // A null regions array ends in INVALID_PARAMETER at the end of this branch. An empty
            // array still needs the available regions and a current language, and then resolves
            // with an empty array; when IMAGES is set, the preload over that empty array runs
            // first.
            if (regions != null)
            {
                // Import countries list to resolve descriptions to regionIds
                JSONArray availableRegions = SytalinUtilities.loadAvailableRegions(context, null);
                // Without a stored region list the descriptions cannot be resolved, so
                // NO_CONTENT_AVAILABLE is returned before the language check.
                if (availableRegions == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                    return deferred.promise();
                }

                final String languageId = Configuration.getCurrentLanguage(context);
                if ((languageId == null) || (languageId.isEmpty())) {
                    deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                    return deferred.promise();
                }

                // The current language and translation method are read once and used for both the
                // cache lookups and the server request, so the two agree.
                final Configuration.TranslationMethod translationMethod = Configuration.getTranslationMethod(context);

                boolean refreshImages = false; // Images are preloaded once the information has been loaded
                // The loaders never receive IMAGES as a section: the flag is removed, BASIC is
                // added, and refreshImages remembers the request. For example, sections 64 | 4 =
                // 68 becomes (68 & ~64) | 1 = 5, which is RECENT_INCIDENTS plus BASIC, with images
                // preloaded after loading. Without IMAGES, sections stays as given and BASIC is
                // not added.
                if ((sections & RegionInformationFlags.IMAGES) == RegionInformationFlags.IMAGES) {
                    sections = (sections & ~RegionInformationFlags.IMAGES) | RegionInformationFlags.BASIC;
                    refreshImages = true;
                }

                // regionIds and md5Digests are parallel arrays indexed like regions, so position k
                // always refers to the same region.
                String[] regionIds = new String[regions.length];
                String[] md5Digests = new String[regions.length];
                JSONObject foundCountry;
                int i = 0;
                for (String description : regions) {

                    // One unknown description rejects INVALID_PARAMETER for the whole request,
                    // even when the other regions are valid.
                    foundCountry = SytalinUtilities.findCountry(availableRegions, description, null, null);
                    if (foundCountry == null) {
                        deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                        return deferred.promise();
                    }
                    // getString throws JSONException when a key is missing, and the outer catch
                    // turns that into UNKNOWN.
                    String regionId = foundCountry.getString("regionId");
                    String md5 = foundCountry.getString("md5");

                    regionIds[i] = regionId;
                    md5Digests[i] = md5;
                    i++;
                }

                // Check cache first: is everything we need in the cache?
                RegionInformation[] regionInformation = new RegionInformation[regionIds.length];
                boolean allInformationFound = true;
                RegionInformation ri;
                try
                {
                    // The cache lookups pass md5Digests, one per region, with true as second
                    // argument. After a miss the loop keeps going but stops filling the array. The
                    // partial array is dropped anyway, because a single miss sends every region to
                    // the server.
                    for (int k = 0; k < regionIds.length; k++) {

                        ri = RegionInformation.loadRegionInformation(context, true, sections, languageId, md5Digests[k], translationMethod);
                        if (ri == null) {
                            allInformationFound = false;
                        }
                        else if (allInformationFound) {
                            regionInformation[k] = ri; }
                    }
                }
                catch (Exception e) {
                    // An exception while loading from the cache counts as a miss and leads to a
                    // server fetch rather than an error.
                    allInformationFound = false;
                }

                if (allInformationFound)
                {
                    if (refreshImages)
                    {
                        // Images are preloaded for the cached objects, and the same array is
                        // resolved once that finishes; a preload failure rejects with its Error.
                        final Promise<Void, Error, Void> promise = RegionInformation.preloadImages(context, regionInformation);
                        final Deferred<RegionInformation[], Error, Void> f_deferred = deferred;
                        final RegionInformation[] f_regionInformation = regionInformation;
                        promise
                                .done(new DoneCallback<Void>() {
                                    public void onDone(Void unused) {
                                        f_deferred.resolve(f_regionInformation);
                                    }
                                })
                                .fail(new FailCallback<Error>() {
                                    public void onFail(Error error) {
                                        if (loggingEnabled)
                                            Log.e("Sytalin", error.getMessage(context));
                                        f_deferred.reject(error);
                                    }
                                });
                    }
                    else {
                        deferred.resolve(regionInformation);
                    }
                }
                else
                {
                    Promise<Void, Server.NetworkException, Void> promise;

                    // Building the request can throw, which is reported as UNKNOWN before any
                    // network call.
                    JSONObject requestJson = new JSONObject();
                    try {
                        requestJson = RegionInformation.buildRequestJson(context, regionIds, md5Digests, languageId, sections, translationMethod);
                    } catch (Exception e) {
                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        error = new Error(Error.Code.UNKNOWN);
                        deferred.reject(error);
                        return deferred.promise();
                    }

                    // fetchRegions resolves with no data. The results are read back with
                    // loadRegionInformation, with false as second argument, in the same order as
                    // regionIds.
                    promise = Server.fetchRegions(context, languageId, requestJson, translationMethod);
                    // Final copies for the anonymous callbacks: sections was reassigned above, and
                    // the other locals are not declared final.
                    final Deferred<RegionInformation[], Error, Void> f_deferred = deferred;
                    final Context f_context = context;
                    final int f_sections = sections;
                    final boolean f_refreshImages = refreshImages;
                    final String f_languageId = languageId;
                    final Configuration.TranslationMethod f_translationMethod = translationMethod;
                    final String[] f_regionIds = regionIds;
                    final String[] f_md5Digests = md5Digests;
                    promise
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void unused) {

                                try {
                                    RegionInformation[] regionInformation = new RegionInformation[f_regionIds.length];
                                    boolean allInformationFound = true;
                                    RegionInformation ri;
                                    for (int m = 0; m < f_regionIds.length; m++) {

                                        ri = RegionInformation.loadRegionInformation(f_context, false, f_sections, f_languageId, f_md5Digests[m], f_translationMethod);
                                        if (ri == null) {
                                            allInformationFound = false;
                                        }
                                        else if (allInformationFound) {
                                            regionInformation[m] = ri; }
                                    }

                                    // A region still missing after the fetch rejects
                                    // NO_CONTENT_AVAILABLE for the whole request; partial results
                                    // are not returned.
                                    if (!allInformationFound) {
                                        f_deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        if (f_refreshImages) {
                                            Promise<Void, Error, Void> promise = RegionInformation.preloadImages(f_context, regionInformation);
                                            final Deferred<RegionInformation[], Error, Void> fff_deferred = f_deferred;
                                            final RegionInformation[] fff_regionInformation = regionInformation;
                                            promise
                                                .done(new DoneCallback<Void>() {
                                                    public void onDone(Void unused) {
                                                        fff_deferred.resolve(fff_regionInformation); }
                                                })
                                                .fail(new FailCallback<Error>() {
                                                    public void onFail(Error error) {
                                                        if (loggingEnabled)
                                                            Log.e("Sytalin", error.getMessage(f_context));
                                                        f_deferred.reject(error); }
                                                });
                                        }
                                        else {
                                            f_deferred.resolve(regionInformation); }
                                    }
                                }
                                catch (Exception e) {
                                    // Exceptions while loading after the fetch map to UNKNOWN,
                                    // while the network error path below maps to NO_CONNECTION.
                                    f_deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                f_deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }
            }
            else {
                // A null regions array rejects INVALID_PARAMETER without touching the stored
                // regions.
                error = new Error(Error.Code.INVALID_PARAMETER);
                deferred.reject(error);
            }
        }
        catch (Exception e)
        {
            // Catches JSONException from getString and other failures of the synchronous part;
            // callbacks that run later handle their own exceptions.
            error = new Error(Error.Code.UNKNOWN);
            deferred.reject(error);
            return deferred.promise();
        }

        return deferred.promise();
    }

    /**
     * Retrieve a list of available languages.
     *
     * @param context app context.
     * @return list of available languages.
     */
    public static Promise<Language[], Error, Void> getAvailableLanguages(Context context)
    {
        // Languages use a 60-minute window of 3600000 ms and the same availablelanguages.json that
        // applyConfiguration reads for its language check. Subscription is required, and a null
        // server answer falls back to the file.
        Deferred<Language[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long LANGUAGES_CACHE_TIMEOUT = 60*60*1000; // 60 minutes
        if ((new Date().getTime() - Preferences.getAvailableLanguagesTime(context)) < LANGUAGES_CACHE_TIMEOUT) {
            try {
                JSONArray languages = SytalinUtilities.readDecryptedArray(context, "availablelanguages.json");
                if (languages == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                else {
                    deferred.resolve(Language.parseLanguages(languages));
                }
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchAvailableLanguages(context)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {
                            try {
                                if (jsonArray != null) {
                                    deferred.resolve(Language.parseLanguages(jsonArray));
                                } else {
                                    JSONArray languages = SytalinUtilities.readDecryptedArray(context, "availablelanguages.json");
                                    if (languages == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                    } else {
                                        deferred.resolve(Language.parseLanguages(languages));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Resolves the welcome page
     *
     * @param context app context
     * @return the welcome page html
     */
    public static Promise<String, Error, Void> getWelcomePage(Context context)
    {
        // The local named promise holds the Deferred, and promise.promise() hands out the Promise
        // view that callers cannot resolve. The welcome page is cached as welcomepage.html for 5
        // minutes.
        final Deferred<String, Error, Void> promise = new DeferredObject<>();

        if (!isSubscribed(context)) {
            promise.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return promise.promise();
        }

        final long WELCOME_PAGE_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
        if ((new Date().getTime() - Preferences.getWelcomePageTime(context)) < WELCOME_PAGE_CACHE_TIMEOUT) {
            try {
                String html = SytalinUtilities.readDecryptedString(context, "welcomepage.html");
                if (html == null)
                    promise.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                else
                    promise.resolve(html);
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                promise.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchWelcomePage(context)
                    .done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String html) {
                            try {
                                if (html != null) {
                                    promise.resolve(html); }

                                else {
                                    html = SytalinUtilities.readDecryptedString(context, "welcomepage.html");
                                    if (html == null) {
                                        promise.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        promise.resolve(html);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                promise.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            promise.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return promise.promise();
    }

    /**
     * Resolves the emergency status
     *
     * @param context to reference the applications context.
     * @return emergency status entries
     */
    public static Promise<EmergencyStatus[], Error, Void> getEmergencyStatus(Context context)
    {
        final Deferred<EmergencyStatus[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        // With a timeout of 0, the file branch needs a negative difference, meaning a stored time
        // later than now. Otherwise the server is asked, and emergencystatus.json is read only as
        // the fallback for a null answer.
        final long STATUS_CACHE_TIMEOUT = 0;
        if ((new Date().getTime() - Preferences.getEmergencyStatusTime(context)) < STATUS_CACHE_TIMEOUT) {
            try {
                JSONArray statuses = SytalinUtilities.readDecryptedArray(context, "emergencystatus.json");
                if (statuses == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                else {
                    deferred.resolve(EmergencyStatus.parseStatuses(context, statuses));
                }
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchEmergencyStatus(context)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {
                            try {
                                if (jsonArray != null) {
                                    deferred.resolve(EmergencyStatus.parseStatuses(context, jsonArray));
                                } else {
                                    JSONArray statuses = SytalinUtilities.readDecryptedArray(context, "emergencystatus.json");
                                    if (statuses == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                    } else {
                                        deferred.resolve(EmergencyStatus.parseStatuses(context, statuses));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Resolves the assistance information from the emergency numbers and emergency buttons
     *
     * @param context to reference the applications context.
     * @return the assistance information
     */
    public static Promise<AssistanceInformation[], Error, Void> getAssistanceInformation(Context context)
    {
        final Deferred<AssistanceInformation[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        // No server request is made here: stored emergency numbers, narrowed by selectForLocation,
        // and buttons from Preferences are merged into one array, numbers first.
        ArrayList<EmergencyNumber> numbers = null;
        try {
            JSONObject statusJson = SytalinUtilities.readDecryptedObject(context, "emergencynumbers.json");
            // A missing numbers file is not an error: numbers stays null and only the buttons are
            // returned. An unparsable list is logged and treated the same way.
            if (statusJson != null) {
                ArrayList<EmergencyNumber> buffered = EmergencyNumber.parseNumbers(statusJson);
                if (buffered != null) {
                    numbers = EmergencyNumber.selectForLocation(context, buffered); }

                else {
                    Log.e("Sytalin", "emergency number list not fetched or not parsable");
                }
            }
        } catch (Exception e) {
            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
            deferred.reject(new Error(Error.Code.UNKNOWN));
            return deferred.promise();
        }

        ArrayList<EmergencyButton> buttons = null;
        try {
            // The buttons are stored in Preferences as a JSON array string; text that is not a
            // valid array rejects UNKNOWN.
            JSONArray statusJson = new JSONArray(Preferences.getEmergencyButtons(context));
            buttons = EmergencyButton.parseButtons(statusJson);
        } catch (JSONException e) {
            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
            deferred.reject(new Error(Error.Code.UNKNOWN));
            return deferred.promise();
        }

        // For example, 3 numbers and 2 buttons give an array of 5, with numbers at indices 0 to 2
        // and buttons at 3 and 4. With no numbers and no buttons, the result is an empty array,
        // which still resolves.
        Integer assistanceInfoCount = ((numbers != null) ? numbers.size() : 0);
        if (buttons != null) {
            assistanceInfoCount += buttons.size(); }

        AssistanceInformation[] assistanceInfo = new AssistanceInformation[assistanceInfoCount];
        int i = 0;
        if (numbers != null) {
            for (EmergencyNumber eNumber : numbers) {
                // Numbers carry no subtype, key or call-only setting, so NONE, null and false are
                // filled in; buttons supply all three from their own data.
                assistanceInfo[i++] = new AssistanceInformation(eNumber.getEmergencyPhoneNumber(), eNumber.getButtonText(), eNumber.getAssistanceType(), AssistanceInformation.SubType.NONE, null, false); }
        }
        if (buttons != null) {
            for (EmergencyButton eButton : buttons) {
                assistanceInfo[i++] = new AssistanceInformation(eButton.getEmergencyPhoneNumber(), eButton.getButtonText(), eButton.getAssistanceType(), eButton.getSubType(), new Integer(eButton.getKey()), eButton.getIncludeCallOnly()); }
        }

        deferred.resolve(assistanceInfo);
        return deferred.promise();
    }

    /**
     * Returns the current location.
     *
     * @param context to reference the applications context.
     * @return the current location
     */
    public static Promise<Location, Error, Void> getCurrentLocation(Context context)
    {
        final Deferred<Location, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
        }
        else {
            // Read synchronously from Location.getCurrentLocation. A null location rejects
            // NO_CURRENT_LOCATION_AVAILABLE instead of waiting for a fix.
            Location location = Location.getCurrentLocation(context);
            if (location != null) {
                deferred.resolve(location);
            }
            else {
                error = new Error(Error.Code.NO_CURRENT_LOCATION_AVAILABLE);
                deferred.reject(error);
            }
        }

        return deferred.promise();
    }

    /**
     * Method {{getLocalNews}} resolves articles of interest for the provided region
     *
     * @param context to reference the applications context.
     * @param regionDescription the region description
     * @return the available news articles
     */
    public static Promise<LocalNews[], Error, Void> getLocalNews(final Context context, final String regionDescription)
    {
        // The checks run in order: subscription, a non-null description, the stored region list,
        // and a region with that description. The region's regionId goes to the server, and its
        // isoCode2 names the cache, so news is cached per country.
        final Deferred<LocalNews[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        if (regionDescription == null) {
            deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
            return deferred.promise();
        }

        try
        {
            JSONArray regions = SytalinUtilities.loadAvailableRegions(context, null);
            if (regions == null) {
                deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                return deferred.promise();
            }

            JSONObject region = SytalinUtilities.findCountry(regions, regionDescription, null, null);
            if (region == null) {
                deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                return deferred.promise();
            }
            final String regionId = region.getString("regionId");
            final String isoCode2 = region.getString("isoCode2");

            // The timestamp and the file name are both keyed by isoCode2, so each country has its
            // own 5-minute window, and reading one country's news leaves another's untouched.
            final long NEWS_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
            if ((new Date().getTime() - Preferences.getAvailableLocalNewsTime(context, isoCode2)) < NEWS_CACHE_TIMEOUT) {
                try {
                    String fileName = SytalinUtilities.getAvailableLocalNewsFileName(isoCode2);
                    JSONArray news = SytalinUtilities.readDecryptedArray(context, fileName);
                    if (news == null) {
                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }
                    else {
                        deferred.resolve(LocalNews.parseNewsList(news));
                    }
                }
                catch (Exception e) {
                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    deferred.reject(new Error(Error.Code.UNKNOWN));
                }
            }
            else {
                Server.fetchLocalNews(context, regionId, isoCode2)
                        .done(new DoneCallback<JSONArray>() {
                            @Override
                            public void onDone(JSONArray jsonArray) {
                                try {
                                    if (jsonArray != null) {
                                        deferred.resolve(LocalNews.parseNewsList(jsonArray));
                                    } else {
                                        String fileName = SytalinUtilities.getAvailableLocalNewsFileName(isoCode2);
                                        JSONArray news = SytalinUtilities.readDecryptedArray(context, fileName);
                                        if (news == null) {
                                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                        } else {
                                            deferred.resolve(LocalNews.parseNewsList(news));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
            }
        }
        catch (Exception e) {
            // Catches JSONException from getString when the region lacks regionId or isoCode2, and
            // maps it to UNKNOWN.
            deferred.reject(new Error(Error.Code.UNKNOWN));
        }

        return deferred.promise();
    }

    /**
     * Method {{getMedicalConditions}} resolves medical condition information
     *
     * @param context to reference the applications context.
     * @return the available medical conditions
     */
    public static Promise<MedicalConditionNode[], Error, Void> getMedicalConditions(Context context)
    {
        // Medical conditions and medications share generalcontent.json and its timestamp, with a
        // 60-minute window, and MedicalConditionNode.parseNodes and MedicationNode.parseNodes read
        // the same object. The server is asked in the current language.
        final Deferred<MedicalConditionNode[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long MEDICAL_CONDITIONS_CACHE_TIMEOUT = 60*60*1000; // 60 minutes
        if ((new Date().getTime() - Preferences.getGeneralContentTime(context)) < MEDICAL_CONDITIONS_CACHE_TIMEOUT) {
            try {
                JSONObject regionSpecificContents = SytalinUtilities.readDecryptedObject(context, "generalcontent.json");
                if (regionSpecificContents == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                    return deferred.promise();
                }

                deferred.resolve(MedicalConditionNode.parseNodes(regionSpecificContents));
                return deferred.promise();
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
                return deferred.promise();
            }
        }
        else {
            Server.fetchGeneralContent(context, Configuration.getCurrentLanguage(context))
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject jsonObject) {
                            try {
                                if (jsonObject != null) {
                                    deferred.resolve(MedicalConditionNode.parseNodes(jsonObject));
                                } else {
                                    JSONObject regionSpecificContents = SytalinUtilities.readDecryptedObject(context, "generalcontent.json");
                                    if (regionSpecificContents == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                    } else {
                                        deferred.resolve(MedicalConditionNode.parseNodes(regionSpecificContents));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Method {{getMedications}} resolves medication information
     *
     * @param context to reference the applications context.
     * @return the available medications
     */
    public static Promise<MedicationNode[], Error, Void> getMedications(Context context)
    {
        // Uses the same file, timestamp and 60-minute window as getMedicalConditions; only the
        // parser differs.
        final Deferred<MedicationNode[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long MEDICATION_CACHE_TIMEOUT = 60*60*1000; // 60 minutes
        if ((new Date().getTime() - Preferences.getGeneralContentTime(context)) < MEDICATION_CACHE_TIMEOUT) {
            try {
                JSONObject regionSpecificContents = SytalinUtilities.readDecryptedObject(context, "generalcontent.json");
                if (regionSpecificContents == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                    return deferred.promise();
                }
                deferred.resolve(MedicationNode.parseNodes(regionSpecificContents));
                return deferred.promise();
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
                return deferred.promise();
            }
        }
        else {
            Server.fetchGeneralContent(context, Configuration.getCurrentLanguage(context))
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {

                        try {
                            if (jsonObject != null) {
                                deferred.resolve(MedicationNode.parseNodes(jsonObject)); }

                            else {
                                JSONObject regionSpecificContents = SytalinUtilities.readDecryptedObject(context, "generalcontent.json");
                                if (regionSpecificContents == null) {
                                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                else {
                                    deferred.resolve(MedicationNode.parseNodes(regionSpecificContents));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Method {{getIncidentWorldFeed}} resolves the latest incident feed for the whole world
     *
     * @param context to reference the applications context.
     * @return the available incidents
     */
    public static Promise<Incident[], Error, Void> getIncidentWorldFeed(Context context)
    {
        // Guard failures are collected in error and rejected at the end. Once the language is
        // known, the method returns its own promise, settled by the cache or the server.
        final Deferred<Incident[], Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
        }
        else {
            final String languageId = Configuration.getCurrentLanguage(context);
            if ((languageId == null) || languageId.isEmpty()) {
                error = new Error(Error.Code.INVALID_PARAMETER);
            }
            else {
                final long INCIDENT_WORLD_FEED_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
                // World incidents need a current language and use worldincidents.json with a 5
                // minute lifetime. A null answer from the server falls back to that file.
                if ((new Date().getTime() - Preferences.getIncidentWorldFeedTime(context)) < INCIDENT_WORLD_FEED_CACHE_TIMEOUT) {
                    try {
                        JSONArray incidentFeed = SytalinUtilities.readDecryptedArray(context, "worldincidents.json");
                        if (incidentFeed == null) {
                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                        else {
                            deferred.resolve(Incident.parseIncidents(context, incidentFeed));
                        }
                    }
                    catch (Exception e) {
                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        deferred.reject(new Error(Error.Code.UNKNOWN));
                    }
                }
                else {
                    Server.fetchWorldIncidents(context, languageId)
                        .done(new DoneCallback<JSONArray>() {
                            @Override
                            public void onDone(JSONArray jsonArray) {

                                try {
                                    if (jsonArray != null) {
                                        deferred.resolve(Incident.parseIncidents(context, jsonArray)); }

                                    else {
                                        JSONArray incidentFeed = SytalinUtilities.readDecryptedArray(context, "worldincidents.json");
                                        if (incidentFeed == null) {
                                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                        else {
                                            deferred.resolve(Incident.parseIncidents(context, incidentFeed));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }

                return deferred.promise();
            }
        }

        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Method {{getIncidentFeed}} resolves the latest incident feed
     *
     * @param context to reference the applications context.
     * @return the available incidents
     */
    public static Promise<Incident[], Error, Void> getIncidentFeed(Context context)
    {
        // Same structure as getIncidentWorldFeed, with the local incidents timestamp,
        // Server.fetchIncidents and incidents.json in place of the world versions.
        final Deferred<Incident[], Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
        }
        else {
            final String languageId = Configuration.getCurrentLanguage(context);
            if ((languageId == null) || languageId.isEmpty()) {
                error = new Error(Error.Code.INVALID_PARAMETER);
            }
            else {
                final long INCIDENT_FEED_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
                // Local incidents need a current language and use incidents.json with a 5 minute
                // lifetime. A null answer from the server falls back to that file.
                if ((new Date().getTime() - Preferences.getIncidentFeedTime(context)) < INCIDENT_FEED_CACHE_TIMEOUT) {
                    try {
                        JSONArray incidentFeed = SytalinUtilities.readDecryptedArray(context, "incidents.json");
                        if (incidentFeed == null) {
                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                        else {
                            deferred.resolve(Incident.parseIncidents(context, incidentFeed));
                        }
                    }
                    catch (Exception e) {
                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        deferred.reject(new Error(Error.Code.UNKNOWN));
                    }
                }
                else {
                    Server.fetchIncidents(context, languageId)
                        .done(new DoneCallback<JSONArray>() {
                            @Override
                            public void onDone(JSONArray jsonArray) {

                                try {
                                    if (jsonArray != null) {
                                        deferred.resolve(Incident.parseIncidents(context, jsonArray)); }

                                    else {
                                        JSONArray incidentFeed = SytalinUtilities.readDecryptedArray(context, "incidents.json");
                                        if (incidentFeed == null) {
                                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                        else {
                                            deferred.resolve(Incident.parseIncidents(context, incidentFeed));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }

                return deferred.promise();
            }
        }

        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Method {{getPointsOfInterest}} resolves points of interests for the provided location
     *
     * @param context to reference the applications context.
     * @param poiTypes to filter Points of Interests based on POIType.
     * @param location location for the points of interests.
     * @param maximumCount bounds the number of results.
     *
     * @return the available points of interest
     */
    public static Promise<PointOfInterest[], Error, Void> getPointsOfInterest(Context context, final PointOfInterest.PointOfInterestType[] poiTypes, final android.location.Location location, final int maximumCount)
    {
        // The checks run in order: subscription, current language, location, then a non-empty
        // poiTypes array. Subscription and language failures are collected in error and rejected
        // at the end; the other two reject directly.
        final Deferred<PointOfInterest[], Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
        }
        else
        {
            final String languageId = Configuration.getCurrentLanguage(context);
            if ((languageId == null) || languageId.isEmpty()) {
                error = new Error(Error.Code.INVALID_PARAMETER);
            }
            else
            {
                if (location == null) {
                    deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                    return deferred.promise(); }

                if ((poiTypes == null) || (poiTypes.length < 1))
                {
                    deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                    return deferred.promise();
                }
                else
                {
                    // The cache key is the concatenated ordinals of the requested types: ordinals
                    // 2 and 0 give "20" and the file "pois_20.json". The same types in another
                    // order therefore use another key.
                    String poiFileName = "";
                    for (PointOfInterest.PointOfInterestType poiType : poiTypes) {
                        poiFileName += poiType.ordinal(); }

                    final long POI_FEED_CACHE_TIMEOUT = 0; // Cache disabled
                    // The file branch needs a stored time later than now. Otherwise the server is
                    // asked, and the pois file is read only when the server answers null.
                    if ((new Date().getTime() - Preferences.getPoiFeedTime(context, poiFileName)) < POI_FEED_CACHE_TIMEOUT)
                    {
                        try {
                            JSONArray poiFeed = SytalinUtilities.readDecryptedArray(context, "pois_" + poiFileName + ".json");
                            if (poiFeed == null) {
                                deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                            else {
                                deferred.resolve(PointOfInterest.parsePointsOfInterest(poiFeed));
                            }
                        }
                        catch (Exception e) {
                            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                    else
                    {
                        final String f_poiFileName = poiFileName;
                        // maximumCount and the coordinates are passed unchanged; the count is not
                        // checked here.
                        Server.fetchPointsOfInterest(context, poiTypes, languageId, location.getLatitude(), location.getLongitude(), maximumCount)
                            .done(new DoneCallback<JSONArray>() {
                                @Override
                                public void onDone(JSONArray jsonArray) {

                                    try {
                                        if (jsonArray != null) {
                                            deferred.resolve(PointOfInterest.parsePointsOfInterest(jsonArray)); }

                                        else {
                                            JSONArray poiFeed = SytalinUtilities.readDecryptedArray(context, "pois_" + f_poiFileName + ".json");
                                            if (poiFeed == null) {
                                                deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                            else {
                                                deferred.resolve(PointOfInterest.parsePointsOfInterest(poiFeed));
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                        deferred.reject(new Error(Error.Code.UNKNOWN));
                                    }
                                }
                            })
                            .fail(new FailCallback<Server.NetworkException>() {
                                @Override
                                public void onFail(Server.NetworkException networkException) {
                                    if (loggingEnabled)
                                        Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                    deferred.reject(new Error(Error.Code.NO_CONNECTION));
                                }
                            });
                    }

                    return deferred.promise();
                }
            }
        }

        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Method {{getCurrentRegion}} resolves the region for the current location
     *
     * @param context to reference the applications context.
     * @return the description of the current region
     */
    public static Promise<String, Error, Void> getCurrentRegion(Context context)
    {
        // The key of the first entry is resolved. fetchCurrentRegion puts at most one entry in the
        // map, so this is the current region's description, or null when no current region is
        // known.
        final Deferred<String, Error, Void> deferred = new DeferredObject<>();
        fetchCurrentRegion(context, "en")
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, String> localizedRegions) {
                        if ((localizedRegions != null) && (localizedRegions.size() > 0)) {
                            deferred.resolve(localizedRegions.keySet().toArray(new String[localizedRegions.size()])[0]);
                        }
                        else {
                            deferred.resolve(null);
                        }
                    }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error);
                    }
                });
        return deferred.promise();
    }

    /**
     * Method {{getCurrentRegion}} resolves the region for the current location
     *
     * @param context to reference the applications context.
     * @param languageOfDescription Specify the language of the returned description. Use "en" or a value from getAvailableLanguages. If null or USE_CONFIGURATION_LANGUAGE, the configured language is used.
     *
     * @return the description of the current region mapped to its description in the requested language
     */
    public static Promise<LinkedHashMap<String, String>, Error, Void> getCurrentRegion(Context context, String languageOfDescription)
    {
        final Deferred<LinkedHashMap<String, String>, Error, Void> deferred = new DeferredObject<>();

        if ((languageOfDescription == null) || languageOfDescription.equals(USE_CONFIGURATION_LANGUAGE)) {
            // null or USE_CONFIGURATION_LANGUAGE is replaced by the value of
            // Configuration.getCurrentLanguage(context), or by "en" when that value is null or
            // empty.
            languageOfDescription = Configuration.getCurrentLanguage(context);
            if ((languageOfDescription == null) || languageOfDescription.isEmpty()) {
                languageOfDescription = "en";
            }
        }

        // languageOfDescription has already been replaced, so fetchCurrentRegion reads the stored
        // region list for that language.
        fetchCurrentRegion(context, languageOfDescription)
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, String> localizedRegions) {
                        deferred.resolve(localizedRegions);
                    }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error);
                    }
                });
        return deferred.promise();
    }

    // Looks up the description of the current region in the available regions
    private static Promise<LinkedHashMap<String, String>, Error, Void> fetchCurrentRegion(Context context, final String languageOfDescription)
    {
        // The stored region list for the requested language is searched for the ISO 3166 country
        // kept in Preferences. The resulting map has one entry: description maps to
        // translatedDescription when present, otherwise to description again. For example,
        // description "Germany" with translatedDescription "Deutschland" gives
        // {"Germany"="Deutschland"}.
        final Deferred<LinkedHashMap<String, String>, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
        }
        else {
            try {
                JSONArray regions = SytalinUtilities.loadAvailableRegions(context, languageOfDescription);
                if (regions == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                    return deferred.promise();
                }

                // The country is passed as the third argument of findCountry, not as a
                // description.
                final String currentCountry = Preferences.getIso3166Country(context);
                JSONObject region = SytalinUtilities.findCountry(regions, null, currentCountry, null);
                if (region == null) {
                    // Not an error, the current region is just not available
                    Log.d("Sytalin", "Current Region not available");
                    deferred.resolve(null);
                    return deferred.promise();
                }

                String description = region.getString("description");
                // has() guards the lookup, so a region without a translation yields its
                // description as both key and value.
                String descriptionInRequestedLanguage = region.getString(region.has("translatedDescription") ? "translatedDescription" : "description");

                LinkedHashMap<String, String> localizedRegions = new LinkedHashMap<String, String>();
                localizedRegions.put(description, descriptionInRequestedLanguage);

                deferred.resolve(localizedRegions);
            }
            catch (Exception e) {
                error = new Error(Error.Code.UNKNOWN);
                deferred.reject(error);
                return deferred.promise();
            }
        }

        return deferred.promise();
    }

    /**
     * Method {{getAvailableRegions}} resolves available regions
     *
     * @param context to reference the applications context.
     * @return the available regions
     */
    public static Promise<String[], Error, Void> getAvailableRegions(Context context)
    {
        // Keys come out in the insertion order of the LinkedHashMap built by parseDescriptionMap,
        // so the order of the region list is preserved.
        final Deferred<String[], Error, Void> deferred = new DeferredObject<>();
        fetchRegions(context, "en")
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, String> localizedRegions) {
                        deferred.resolve(localizedRegions.keySet().toArray(new String[localizedRegions.size()]));
                    }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error);
                    }
                });
        return deferred.promise();
    }

    /**
     * Method {{getAvailableRegions}} resolves available regions
     *
     * @param context to reference the applications context.
     * @param languageOfDescription Specify the language of the returned description. Use "en" or a value from getAvailableLanguages. If null or USE_CONFIGURATION_LANGUAGE, the configured language is used.
     *
     * @return the available regions and descriptions in the selected language
     */
    public static Promise<LinkedHashMap<String, String>, Error, Void> getAvailableRegions(Context context, String languageOfDescription)
    {
        final Deferred<LinkedHashMap<String, String>, Error, Void> deferred = new DeferredObject<>();

        // The replacement runs before fetchRegions, so the cache timestamp and the file name use
        // the resolved language; for example, "de" reads "availableregions_de.json".
        if ((languageOfDescription == null) || languageOfDescription.equals(USE_CONFIGURATION_LANGUAGE)) {
            languageOfDescription = Configuration.getCurrentLanguage(context);
            if ((languageOfDescription == null) || languageOfDescription.isEmpty()) {
                languageOfDescription = "en";
            }
        }

        fetchRegions(context, languageOfDescription)
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, String> localizedRegions) {
                        deferred.resolve(localizedRegions);
                    }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error);
                    }
                });
        return deferred.promise();
    }

    /**
     * Each language has its own timestamp and file, availableregions_<language>.json, with a
     * 60-minute window, so switching languages does not reuse another language's list.
     * Subscription is required, and a null server answer falls back to the file.
     */
    private static Promise<LinkedHashMap<String, String>, Error, Void> fetchRegions(Context context, final String languageOfDescription)
    {
        final Deferred<LinkedHashMap<String, String>, Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
        }
        else {
            // A final copy of context for the anonymous callback, since context is not declared
            // final.
            final Context context1 = context;
            final long COUNTRIES_CACHE_TIMEOUT = 60*60*1000; // 60 minutes
            if ((new Date().getTime() - Preferences.getAvailableRegionsTime(context, languageOfDescription)) < COUNTRIES_CACHE_TIMEOUT) {
                try {
                    JSONArray regions = SytalinUtilities.readDecryptedArray(context1, "availableregions_" + languageOfDescription + ".json");
                    if (regions == null) {
                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                    else {
                        deferred.resolve(SytalinUtilities.parseDescriptionMap(regions));
                    }
                }
                catch (Exception e) {
                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    deferred.reject(new Error(Error.Code.UNKNOWN));
                }
            }
            else {
                Server.fetchAvailableRegions(context, languageOfDescription)
                        .done(new DoneCallback<JSONArray>() {
                            @Override
                            public void onDone(JSONArray jsonArray) {

                                try {
                                    if (jsonArray != null) {
                                        deferred.resolve(SytalinUtilities.parseDescriptionMap(jsonArray)); }

                                    else {
                                        JSONArray regions = SytalinUtilities.readDecryptedArray(context1, "availableregions_" + languageOfDescription + ".json");
                                        if (regions == null) {
                                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                        else {
                                            deferred.resolve(SytalinUtilities.parseDescriptionMap(regions));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
            }
        }

        return deferred.promise();
    }

    /**
     * Method {{getAvailableCurrencies}} resolves available currencies
     *
     * @param context to reference the applications context.
     * @param languageOfDescription Specify the language of the returned description. Use "en" or USE_CONFIGURATION_LANGUAGE.
     *
     * @return the available currencies
     */
    public static Promise<Currency[], Error, Void> getAvailableCurrencies(Context context, String languageOfDescription)
    {
        final Deferred<Currency[], Error, Void> deferred = new DeferredObject<>();

        // Same replacement rule as getAvailableRegions: null or USE_CONFIGURATION_LANGUAGE becomes
        // the value of Configuration.getCurrentLanguage(context), or "en" when that is empty.
        if ((languageOfDescription == null) || languageOfDescription.equals(USE_CONFIGURATION_LANGUAGE)) {
            languageOfDescription = Configuration.getCurrentLanguage(context);
            if ((languageOfDescription == null) || languageOfDescription.isEmpty()) {
                languageOfDescription = "en";
            }
        }

        fetchCurrencies(context, languageOfDescription)
                .done(new DoneCallback<Currency[]>() {
                    @Override
                    public void onDone(Currency[] currencies) {
                        deferred.resolve(currencies); }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error); }
                });

        return deferred.promise();
    }

    /**
     * Uses "en", like getAvailableRegions without a language; convertCurrencyFrom goes through
     * this overload.
     */
    public static Promise<Currency[], Error, Void> getAvailableCurrencies(Context context)
    {
        final Deferred<Currency[], Error, Void> deferred = new DeferredObject<>();
        fetchCurrencies(context, "en")
                .done(new DoneCallback<Currency[]>() {
                    @Override
                    public void onDone(Currency[] currencies) {
                        deferred.resolve(currencies); }
                })
                .fail(new FailCallback<Error>() {
                    @Override
                    public void onFail(Error error) {
                        deferred.reject(error); }
                });

        return deferred.promise();
    }

    /**
     * Loads the currencies in "en", indexes them by id, and converts by the ratio of their rates.
     * For example, 100 from a currency with rate 2.0 to one with rate 1.5 gives 100 × 1.5 / 2.0 =
     * 75.0. An unknown id on either side rejects INVALID_PARAMETER.
     */
    public static Promise<Double, Error, Void> convertCurrencyFrom(Context context, final String fromCurrency, final String toCurrency, final double resultAmountInFromCurrency)
    {
        final Deferred<Double, Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }
        else {
            Sytalin.getAvailableCurrencies(context)
                    .done(new DoneCallback<Currency[]>() {
                        @Override
                        public void onDone(Currency[] currencies) {

                            // Duplicate ids keep the last entry because HashMap.put replaces the
                            // earlier one. A null currency list leaves the map empty, so both
                            // lookups fail.
                            Map<String, Currency> currenciesMap = new HashMap<String, Currency>();
                            if (currencies != null) {
                                for (Currency currency : currencies) {
                                    currenciesMap.put(currency.getCurrencyId(), currency); }
                            }

                            Currency from = currenciesMap.get(fromCurrency);
                            if (from == null) {
                                deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                                return;
                            }

                            Currency to = currenciesMap.get(toCurrency);
                            if (to == null) {
                                deferred.reject(new Error(Error.Code.INVALID_PARAMETER));
                                return;
                            }

                            // Double arithmetic: a from rate of 0 gives Infinity or NaN instead of
                            // an error, and a null rate makes doubleValue() throw inside this
                            // callback.
                            deferred.resolve(new Double(resultAmountInFromCurrency * to.getRate().doubleValue() / from.getRate().doubleValue()));
                        }
                    })
                    .fail(new FailCallback<Error>() {
                        @Override
                        public void onFail(Error error) {
                            deferred.reject(error);
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Each language has its own file, availablecurrencies_<language>.json, and its own timestamp,
     * with a 60-minute window. Subscription is required, and a null server answer falls back to
     * the file.
     */
    private static Promise<Currency[], Error, Void> fetchCurrencies(Context context, final String languageOfDescription)
    {
        final Deferred<Currency[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long CURRENCIES_CACHE_TIMEOUT = 60*60*1000; // 60 minutes
        if ((new Date().getTime() - Preferences.getAvailableCurrenciesTime(context, languageOfDescription)) < CURRENCIES_CACHE_TIMEOUT) {
            try {
                JSONArray currencies = SytalinUtilities.readDecryptedArray(context, "availablecurrencies_" + languageOfDescription + ".json");
                if (currencies == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                } else {
                    deferred.resolve(Currency.fromJsonArray(context, currencies));
                }
            } catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            final Context context1 = context;
            Server.fetchAvailableCurrencies(context, languageOfDescription)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {

                            try {
                                if (jsonArray != null) {
                                    deferred.resolve(Currency.fromJsonArray(context1, jsonArray)); }

                                else {
                                    JSONArray currencies = SytalinUtilities.readDecryptedArray(context1, "availablecurrencies_" + languageOfDescription + ".json");
                                    if (currencies == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        deferred.resolve(Currency.fromJsonArray(context1, currencies));
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Method {{getSubscriptionMetaData}} resolves subscription meta data
     *
     * @param context to reference the applications context.
     * @param loadIcons Indicator if icons should be loaded
     *
     * @return the subscription meta data
     */
    public static Promise<SubscriptionMetaData[], Error, Void> getSubscriptionMetaData(Context context, boolean loadIcons)
    {
        // No timestamp window applies: the two stored files are used whenever both exist. If
        // either is missing, fetchAllSettings runs once, and both files are read again and passed
        // to loadMetaData as they are.
        final Deferred<SubscriptionMetaData[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        // Uses the files retrieved by fetchAllSettings, fetching them if missing
        try {
            JSONArray metaJson = SytalinUtilities.readDecryptedArray(context, "subscriptionmetadata.json");
            JSONArray appInfoJson = SytalinUtilities.readDecryptedArray(context, "appinfo.json");
            if ((metaJson == null) || (appInfoJson == null)) {
                Server.fetchAllSettings(context)
                        .done(new DoneCallback<Void>() {
                            public void onDone(Void voidResult) {
                                try {
                                    JSONArray metaJson = SytalinUtilities.readDecryptedArray(context, "subscriptionmetadata.json");
                                    JSONArray appInfoJson = SytalinUtilities.readDecryptedArray(context, "appinfo.json");
                                    SubscriptionMetaData.loadMetaData(context, loadIcons, metaJson, appInfoJson)
                                            .done(new DoneCallback<SubscriptionMetaData[]>() {
                                                public void onDone(SubscriptionMetaData[] result) {
                                                    deferred.resolve(result);
                                                }
                                            })
                                            .fail(new FailCallback<Error>() {
                                                public void onFail(Error error) {
                                                    deferred.reject(error);
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            // A failed settings fetch is reported as NO_CONTENT_AVAILABLE, not
                            // NO_CONNECTION, and is not logged.
                            public void onFail(Server.NetworkException unused) {
                                deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                            }
                        });
            } else {
                SubscriptionMetaData.loadMetaData(context, loadIcons, metaJson, appInfoJson)
                        .done(new DoneCallback<SubscriptionMetaData[]>() {
                            public void onDone(SubscriptionMetaData[] result) {
                                deferred.resolve(result);
                            }
                        })
                        .fail(new FailCallback<Error>() {
                            public void onFail(Error error) {
                                deferred.reject(error);
                            }
                        });
            }
        } catch (Exception e) {
            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
            deferred.reject(new Error(Error.Code.UNKNOWN));
        }

        return deferred.promise();
    }

    /**
     * Method {{getAvailableSourceCreators}} retrieves all event source creators
     *
     * @param context to reference the applications context.
     * @return the available source creators
     */
    public static Promise<SourceCreator[], Error, Void> getAvailableSourceCreators(Context context)
    {
        // Source creators are cached as a JSON object in sourcecreators.json for 5 minutes.
        // Subscription is required, and a null server answer falls back to the file.
        final Deferred<SourceCreator[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long SOURCE_CREATORS_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
        if ((new Date().getTime() - Preferences.getSourceCreatorsTime(context)) < SOURCE_CREATORS_CACHE_TIMEOUT) {
            try {
                JSONObject threatSourcesAndCreators = SytalinUtilities.readDecryptedObject(context, "sourcecreators.json");
                if (threatSourcesAndCreators == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                else {
                    deferred.resolve(SourceCreator.parseSourceCreators(context, threatSourcesAndCreators));
                }
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchEventSourceCreators(context)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject jsonObject) {

                            try {
                                if (jsonObject != null) {
                                    deferred.resolve(SourceCreator.parseSourceCreators(context, jsonObject)); }

                                else {
                                    JSONObject threatSourcesAndCreators = SytalinUtilities.readDecryptedObject(context, "sourcecreators.json");
                                    if (threatSourcesAndCreators == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        deferred.resolve(SourceCreator.parseSourceCreators(context, threatSourcesAndCreators));
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Method {{getAllNationalities}} resolves a list of all nationalities
     *
     * @param context to reference the applications context.
     * @param languageOfDescription Specify the language of the returned description. Use "en" or a value from getAvailableLanguages. If null or USE_CONFIGURATION_LANGUAGE, the configured language is used.
     *
     * @return a list of nationalities
     */
    public static Promise<Nationality[], Error, Void> getAllNationalities(Context context, String languageOfDescription)
    {
        // Needs registration only, unlike the other content getters here, which check
        // isSubscribed. It therefore works right after registerWithKey, which already fetched
        // nationalities in the current language.
        final Deferred<Nationality[], Error, Void> deferred = new DeferredObject<>();
        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        try {
            // Same language replacement rule as the region getters: null or
            // USE_CONFIGURATION_LANGUAGE becomes the current language value, or "en".
            if ((languageOfDescription == null) || languageOfDescription.equals(USE_CONFIGURATION_LANGUAGE)) {
                languageOfDescription = Configuration.getCurrentLanguage(context);
                if ((languageOfDescription == null) || languageOfDescription.isEmpty()) {
                    languageOfDescription = "en";
                }
            }

            // Each language has its own timestamp and file, allnationalities_<language>.json, with
            // a 60-minute window.
            final long COUNTRIES_CACHE_TIMEOUT = 60 * 60 * 1000; // 60 minutes
            if ((new Date().getTime() - Preferences.getAllNationalitiesTime(context, languageOfDescription)) < COUNTRIES_CACHE_TIMEOUT) {
                try {
                    JSONArray nationalities = SytalinUtilities.readDecryptedArray(context, "allnationalities_" + languageOfDescription + ".json");
                    if (nationalities == null) {
                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                    else {
                        deferred.resolve(Nationality.parseNationalities(context, nationalities));
                    }
                } catch (Exception e) {
                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    deferred.reject(new Error(Error.Code.UNKNOWN));
                }
            } else {
                // Final copies for the anonymous callback, since languageOfDescription was
                // reassigned above.
                final Context context1 = context;
                final String fLanguageOfDescription = languageOfDescription;
                Server.fetchAllNationalities(context, languageOfDescription)
                    .done(new DoneCallback<JSONArray>() {
                    @Override
                    public void onDone(JSONArray jsonArray) {

                        try {
                            if (jsonArray != null) {
                                deferred.resolve(Nationality.parseNationalities(context1, jsonArray)); }

                            else {
                                JSONArray nationalities = SytalinUtilities.readDecryptedArray(context1, "allnationalities_" + fLanguageOfDescription + ".json");
                                if (nationalities == null) {
                                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                else {
                                    deferred.resolve(Nationality.parseNationalities(context1, nationalities));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
            }

        } catch (Exception e) {
            deferred.reject(new Error(Error.Code.UNKNOWN));
        }

        return deferred.promise();
    }

    /**
     * Method {{getAvailableChatSessions}} retrieves a list of available chat sessions.
     *
     * @param context to reference the applications context.
     * @return the available chat sessions
     */
    public static Promise<ChatSession[], Error, Void> getAvailableChatSessions(Context context)
    {
        // Chat sessions use chatsessions.json with a 5-minute window. forwardRemoteMessage also
        // refreshes them through Server.fetchChatSessions when a push message carries a chat key.
        final Deferred<ChatSession[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long CHAT_SESSION_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
        if ((new Date().getTime() - Preferences.getChatSessionsTime(context)) < CHAT_SESSION_CACHE_TIMEOUT) {
            try {
                JSONArray chatSessions = SytalinUtilities.readDecryptedArray(context, "chatsessions.json");
                if (chatSessions == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                else {
                    deferred.resolve(ChatSession.fromJsonArray(chatSessions));
                }
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchChatSessions(context)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {

                            try {
                                if (jsonArray != null) {
                                    deferred.resolve(ChatSession.fromJsonArray(jsonArray)); }

                                else {
                                    JSONArray chatSessions = SytalinUtilities.readDecryptedArray(context, "chatsessions.json");
                                    if (chatSessions == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        deferred.resolve(ChatSession.fromJsonArray(chatSessions));
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Method {{getTravelBooking}} returns information about the travel bookings
     *
     * @param context to reference the applications context.
     * @return information about the travel bookings
     */
    public static Promise<TravelBooking, Error, Void> getTravelBooking(Context context)
    {
        // The travel booking is cached as a JSON object in travelbooking.json for 5 minutes.
        // forwardRemoteMessage also refreshes it on qualifying push messages.
        final Deferred<TravelBooking, Error, Void> deferred = new DeferredObject<>();
        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        try
        {
            final long TRAVEL_BOOKING_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
            if ((new Date().getTime() - Preferences.getTravelBookingTime(context)) < TRAVEL_BOOKING_CACHE_TIMEOUT) {
                try {
                    JSONObject travelBookingJson = SytalinUtilities.readDecryptedObject(context, "travelbooking.json");
                    if (travelBookingJson == null) {
                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                    else {
                        deferred.resolve(TravelBooking.fromJson(context, travelBookingJson));
                    }
                }
                catch (Exception e) {
                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    deferred.reject(new Error(Error.Code.UNKNOWN));
                }
            }
            else {
                Server.fetchTravelBooking(context)
                    .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {

                        try {
                            if (jsonObject != null) {
                                deferred.resolve(TravelBooking.fromJson(context, jsonObject)); }

                            else {
                                JSONObject travelBookingJson = SytalinUtilities.readDecryptedObject(context, "travelbooking.json");
                                if (travelBookingJson == null) {
                                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                else {
                                    deferred.resolve(TravelBooking.fromJson(context, travelBookingJson));
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new Error(Error.Code.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
            }
        }
        catch (Exception e) {
            deferred.reject(new Error(Error.Code.UNKNOWN));
        }

        return deferred.promise();
    }

    /**
     * Method {{getAnalysisFeed}} retrieves the analysis feed.
     *
     * @param context to reference the applications context.
     * @return a html page with the analysis information
     */
    public static Promise<String, Error, Void> getAnalysisFeed(Context context)
    {
        // The analysis feed is cached as HTML text in analysisfeed.html for 5 minutes and resolved
        // as a string without parsing.
        final Deferred<String, Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long ANALYSIS_FEED_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
        if ((new Date().getTime() - Preferences.getAnalysisFeedTime(context)) < ANALYSIS_FEED_CACHE_TIMEOUT) {
            try {
                String feed = SytalinUtilities.readDecryptedString(context, "analysisfeed.html");
                if (feed == null)
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE));
                else
                    deferred.resolve(feed);
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchAnalysisFeed(context)
                    .done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String feed) {

                            try {
                                if (feed != null) {
                                    deferred.resolve(feed); }

                                else {
                                    feed = SytalinUtilities.readDecryptedString(context, "analysisfeed.html");
                                    if (feed == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        deferred.resolve(feed);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Method {{getAvailableCustomThreatTypes}} resolves the available custom threat types
     *
     * @param context to reference the applications context.
     * @return the available custom threat types
     */
    public static Promise<CustomThreatType[], Error, Void> getAvailableCustomThreatTypes(Context context)
    {
        final Deferred<CustomThreatType[], Error, Void> deferred = new DeferredObject<>();
        Error error;

        if (!isSubscribed(context)) {
            error = new Error(Error.Code.NOT_SUBSCRIBED);
        }
        else
        {
            final String languageId = Configuration.getCurrentLanguage(context);
            if ((languageId == null) || languageId.isEmpty()) {
                error = new Error(Error.Code.INVALID_PARAMETER);
            }
            else {
                final long THREAT_TYPES_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
                // Threat types need a current language. The file name contains the language, and the
                // 5 minute window uses a single timestamp.
                if ((new Date().getTime() - Preferences.getThreatTypesTime(context)) < THREAT_TYPES_CACHE_TIMEOUT) {
                    try {
                        // The file name carries the language; for example, "de" reads
                        // threattypes_de.json.
                        JSONObject threatTypes = SytalinUtilities.readDecryptedObject(context, "threattypes_" + languageId + ".json");
                        if (threatTypes == null) {
                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                        else {
                            deferred.resolve(CustomThreatType.parseThreatTypes(context, threatTypes));
                        }
                    }
                    catch (Exception e) {
                        Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        deferred.reject(new Error(Error.Code.UNKNOWN));
                    }
                }
                else {
                    Server.fetchThreatTypes(context, languageId)
                        .done(new DoneCallback<JSONObject>() {
                            @Override
                            public void onDone(JSONObject jsonObject) {

                                try {
                                    if (jsonObject != null) {
                                        deferred.resolve(CustomThreatType.parseThreatTypes(context, jsonObject)); }

                                    else {
                                        JSONObject threatTypes = SytalinUtilities.readDecryptedObject(context, "threattypes_" + languageId + ".json");
                                        if (threatTypes == null) {
                                            deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                        else {
                                            deferred.resolve(CustomThreatType.parseThreatTypes(context, threatTypes));
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    deferred.reject(new Error(Error.Code.UNKNOWN));
                                }
                            }
                        })
                        .fail(new FailCallback<Server.NetworkException>() {
                            @Override
                            public void onFail(Server.NetworkException networkException) {
                                if (loggingEnabled)
                                    Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                                deferred.reject(new Error(Error.Code.NO_CONNECTION));
                            }
                        });
                }

                return deferred.promise();
            }
        }

        deferred.reject(error);
        return deferred.promise();
    }

    /**
     * Method {{getAvailableCustomerGroups}} resolves available customer groups
     *
     * @param context to reference the applications context.
     * @return the available customer groups
     */
    public static Promise<CustomerGroup[], Error, Void> getAvailableCustomerGroups(Context context)
    {
        // Customer groups use availablecustomergroups.json with a 5-minute window and are parsed
        // by SytalinUtilities.parseCustomerGroups.
        final Deferred<CustomerGroup[], Error, Void> deferred = new DeferredObject<>();

        if (!isSubscribed(context)) {
            deferred.reject(new Error(Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        final long CUSTOMER_GROUP_CACHE_TIMEOUT = 5*60*1000; // 5 minutes
        if ((new Date().getTime() - Preferences.getAvailableCustomerGroupsTime(context)) < CUSTOMER_GROUP_CACHE_TIMEOUT) {
            try {
                JSONArray customerGroups = SytalinUtilities.readDecryptedArray(context, "availablecustomergroups.json");
                if (customerGroups == null) {
                    deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                else {
                    deferred.resolve(SytalinUtilities.parseCustomerGroups(customerGroups));
                }
            }
            catch (Exception e) {
                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new Error(Error.Code.UNKNOWN));
            }
        }
        else {
            Server.fetchAvailableCustomerGroups(context)
                    .done(new DoneCallback<JSONArray>() {
                        @Override
                        public void onDone(JSONArray jsonArray) {

                            try {
                                if (jsonArray != null) {
                                    deferred.resolve(SytalinUtilities.parseCustomerGroups(jsonArray)); }

                                else {
                                    JSONArray customerGroups = SytalinUtilities.readDecryptedArray(context, "availablecustomergroups.json");
                                    if (customerGroups == null) {
                                        deferred.reject(new Error(Error.Code.NO_CONTENT_AVAILABLE)); }

                                    else {
                                        deferred.resolve(SytalinUtilities.parseCustomerGroups(customerGroups));
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("Sytalin", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new Error(Error.Code.UNKNOWN));
                            }
                        }
                    })
                    .fail(new FailCallback<Server.NetworkException>() {
                        @Override
                        public void onFail(Server.NetworkException networkException) {
                            if (loggingEnabled)
                                Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                            deferred.reject(new Error(Error.Code.NO_CONNECTION));
                        }
                    });
        }

        return deferred.promise();
    }

    /**
     * Calls a custom server function with the given parameter values.
     */
    public static Promise<JSONObject, Error, Void> postCustom(final Context context, String functionName, Map<String,String> parameterValues)
    {
        // Registration is the only guard. functionName and parameterValues go to
        // Server.callCustomFunction unchecked, and the server's JSON object is resolved as is.
        // Every failure maps to NO_CONNECTION.
        final Deferred<JSONObject, Error, Void> deferred = new DeferredObject<>();

        if (!isRegistered(context)) {
            deferred.reject(new Error(Error.Code.NOT_REGISTERED));
        }
        else {
            Server.callCustomFunction(context, functionName, parameterValues)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject jsonObject) {
                        deferred.resolve(jsonObject);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException networkException) {
                        if (loggingEnabled)
                            Log.e("Sytalin", networkException.getMessage() + "\n" + Log.getStackTraceString(networkException));
                        deferred.reject(new Error(Error.Code.NO_CONNECTION));
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Reordering the constants changes their ordinal() values and compareTo results, which matters
     * to any code that stores or compares them.
     */
    public enum ThreatLevel {
        NO,
        NEGLIGIBLE,
        LOW,
        MODERATE,
        MEDIUM,
        ELEVATED,
        HIGH,
        SEVERE,
        CRITICAL,
        ABSOLUTE
    }

    /**
     * UNKNOWN is the last constant, so constants added before it change its ordinal() value.
     */
    public enum ThreatType {
        BUSINESS_RISK,
        CIVIL_UNREST,
        CRIME,
        ENVIRONMENT_AND_HEALTH,
        IGCW,
        INFRASTRUCTURE,
        INTERNATIONAL_RELATIONS,
        KREP,
        POLITICAL_RISK,
        TERRORISM,
        UNKNOWN
    }
}
