/*
 * Wraps calls to the backend server in jdeferred promises. Each package-level method builds a
 * parameter map, sends it through requestApi, downloadImage, downloadRegions or postRequest, reads
 * the JSON or file that comes back, stores results in Preferences and encrypted data files, and
 * settles a Deferred with a value or a NetworkException. The network work runs inside
 * DeferredAsyncTask background tasks that POST a form-encoded body, optionally encrypted with the
 * stored receiver key and passwords, to a host resolved through Settings. requestApi retries a
 * failed call twice before it rejects. Most feed fetchers send the last stored MD5 so the server
 * can reply with haveRecentData instead of content, and they resolve with null in that case and
 * when the device is offline. Encrypted requests need the receiver key and passwords that
 * registerReceiver stores, so registration has to succeed first.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and package-private, and the class keeps no fields of its own, so all
 * state shared between calls lives in Preferences and in the encrypted data files written through
 * the utility class.
 */
class Server {

    /**
     * Snapshot of the server's view of this receiver, built in this class by parseReceiverStatus.
     * The field initialisers are always overwritten by the constructor, and subscribed has no
     * getter, so package code reads that field directly.
     */
    static class ReceiverStatus {
        boolean deleted = false;
        boolean active = false;
        /**
         * True when the settings MD5 in the status reply differs from the one stored by
         * fetchAllSettings; it stays true on every status parse until fetchAllSettings stores the
         * matching MD5.
         */
        boolean settingsChanged = false;
        /**
         * Holds the phone number exactly as the server returned it; nothing here checks or
         * normalises it.
         */
        String phoneNumber = "";
        boolean subscribed = false;

        /**
         * The four booleans are positional, so a caller has to keep the order deleted, active,
         * settingsChanged, then phone number, then subscribed, or flags silently swap.
         */
        ReceiverStatus(boolean deleted, boolean active, boolean settingsChanged, String phoneNumber, boolean subscribed) {
            this.deleted = deleted;
            this.active = active;
            this.settingsChanged = settingsChanged;
            this.phoneNumber = phoneNumber;
            this.subscribed = subscribed;
        }

        boolean getDeleted() {
            return deleted;
        }

        boolean getActive() {
            return active;
        }

        boolean getSettingsChanged() {
            return settingsChanged;
        }

        String getPhoneNumber() {
            return phoneNumber;
        }
    }

    /**
     * Reads six required keys from a getReceiverStatus or setPhoneStatus reply and updates local
     * state as a side effect. A missing key or wrong type throws JSONException, which is logged
     * and turned into a null return, and both callers turn that null into a code-0 rejection.
     * Because all six reads come before any write, a malformed reply changes no preference.
     */
    static ReceiverStatus parseReceiverStatus(final Context context, JSONObject json) {
        try {
            boolean validPhoneNumber = json.getBoolean("validPhoneNumber");
            boolean initialSmsReceived = json.getBoolean("initialSmsReceived");
            boolean deleted = json.getBoolean("deleted");
            boolean subscribed = json.getBoolean("subscribed");
            String receivedSettingsMd5 = json.getString("allSettingsMD5");
            String phoneNumber = json.getString("phoneNumber");

            // Example: validPhoneNumber true, initialSmsReceived true and deleted false give
            // active true; flip any one of them, for instance deleted true, and active becomes
            // false even though the number itself was verified.
            boolean active = validPhoneNumber && initialSmsReceived && !deleted;
            // The comparison is exact and case-sensitive, so the server and fetchAllSettings have
            // to deliver the MD5 in the same textual form for settingsChanged to turn false.
            boolean settingsChanged = !receivedSettingsMd5.equals(Preferences.getAllSettingsMd5(context));
            // The validated flag is overwritten on every status parse, so it can fall from true
            // back to false when the server reports an invalid number, no initial SMS, or
            // deletion.
            Preferences.setValidated(context, active);

            // hostname is optional; when present it replaces the stored host name, and when absent
            // the previously stored value is left as it was.
            if (json.has("hostname")) {
                String hostname = json.getString("hostname");
                Preferences.setHostName(context, hostname);
            }

            // A deleted receiver has its preferences and data files wiped through clearLocalData
            // before the status is returned, so the caller receives a status with deleted true and
            // a cleared local state.
            if (deleted)
                Server.clearLocalData(context);

            // Only the false case is written here; the subscribed flag is set back to true in this
            // class only by assignSubscription after a successful assignment.
            if (!subscribed)
                Preferences.setSubscribed(context, false);

            return new ReceiverStatus(deleted, active, settingsChanged, phoneNumber, subscribed);
        } catch (Exception e) {
            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Asks getReceiverStatus with no parameters, encrypted, and resolves with the parsed status.
     * It does not check connectivity first, so an offline device gets a rejection after the three
     * attempts of requestApi instead of a null result.
     */
    static Promise<ReceiverStatus, NetworkException, Void> fetchReceiverStatus(final Context context) {
        // The deferred is declared raw, so resolve and reject are not type-checked; each path must
        // pass a ReceiverStatus or a NetworkException to match the promise type returned to
        // callers.
        final Deferred deferred = new DeferredObject<ReceiverStatus, NetworkException, Void>();

        requestApi(context, "getReceiverStatus", null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        final ReceiverStatus status = parseReceiverStatus(context, json);

                        if (status != null) {
                            deferred.resolve(status);
                        } else {
                            deferred.reject(new NetworkException("Network", 0, "ReceiverStatus missing vital info"));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // The test is exact class equality, not instanceof, so only a plain
                // NetworkException passes through with its own code; any other Throwable,
                // including a subclass, is logged and rewrapped as 'Network (Unknown)' with code 0
                // and the original message.
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Turns the configuration into the three string parameters that
     * setReceiverMessageConfiguration takes and resolves with null once the server accepts them;
     * the reply body is not read.
     */
    static Promise<Void, NetworkException, Void> setMessageConfiguration (final Context context, final Configuration configuration) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        // Empty strings are the fallback: an enum constant without a case below leaves its scope
        // empty, and the empty value is still sent.
        String incidentScope = "";
        String notificationScope = "";

        // A null mIncidentMethod or mNotificationMethod makes the switch throw
        // NullPointerException synchronously, before any promise exists for the caller to observe.
        switch (configuration.mIncidentMethod) {
            // For incidents the combined constant maps to countries of interest alone, whereas the
            // same-named notification constant below maps to two scopes.
            case CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY:
                incidentScope = "COUNTRIES_OF_INTEREST";
                break;
            case WORLD:
                incidentScope = "WORLD";
                break;
        }

        switch (configuration.mNotificationMethod) {
            case CURRENTCOUNTRY_AND_NEARBY:
                notificationScope = "CURRENT_COUNTRY";
                break;
            case REGIONS_AND_NEARBY:
                notificationScope = "COUNTRIES_OF_INTEREST";
                break;
            case CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY:
                // Both scopes travel in one field, comma-separated with no space, so after URL
                // encoding the value reads CURRENT_COUNTRY%2CCOUNTRIES_OF_INTEREST.
                notificationScope = "CURRENT_COUNTRY,COUNTRIES_OF_INTEREST";
                break;
            case WORLD:
                notificationScope = "WORLD";
                break;
        }

        // Region selections are converted to region ids by the utility class and copied into a
        // list, which JSONArray accepts as a Collection; ids 12 and 34 would be sent as the text
        // ["12","34"].
        List<String> countryCodes = new ArrayList<>(SytalinUtilities.getRegionIdsForCountries(context, configuration.mRegionsOfInterest));

        JSONArray countriesOfInterest = new JSONArray(countryCodes);

        Map<String, String> params = new HashMap<String, String>();
        params.put("show", incidentScope);
        params.put("push", notificationScope);
        // The array is sent as its JSON text inside an ordinary form field, so ["12"] goes on the
        // wire URL-encoded as %5B%2212%22%5D and the server has to parse it back itself.
        params.put("countriesOfInterest", countriesOfInterest.toString());

        requestApi(context, "setReceiverMessageConfiguration", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Reports the locally stored feedback for one incident: the incident key names the message and
     * the four values come from incident.getFeedback, so the feedback has to be updated locally
     * before this call to send the new values.
     */
    static Promise<Void, NetworkException, Void> sendIncidentFeedback (final Context context, final Incident incident) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("receiverMessageKey", incident.getKey());
        IncidentFeedback incidentBack = incident.getFeedback(context);
        // isRead is sent as 1 or 0, while the other three go through String.valueOf, so their text
        // follows each getter's type, for example a boolean becomes true or false.
        params.put("isRead", incidentBack.getIsRead() ? "1" : "0");
        params.put("feedback", String.valueOf(incidentBack.getFeedback()));
        params.put("rating", String.valueOf(incidentBack.getRating()));
        params.put("iAmOK", String.valueOf(incidentBack.getIAmOk()));

        requestApi(context, "setReceiverMessageFeedback", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Asks for a portal URL of the given type and maps returnValue: 0 resolves with the URL, 1
     * rejects with code 1 and 'Invalid Credentials', and any other number rejects with code 2 and
     * 'General Error'.
     */
    static Promise<URL, NetworkException, Void> fetchPortalUrl (final Context context, final Sytalin.PortalUrlType urlType) {
        final Deferred deferred = new DeferredObject<URL, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        // The enum's toString result is what the server receives as urltype.
        params.put("urltype", urlType.toString());

        requestApi(context, "apiSDKGetPortalUrl", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            // getInt throws when returnValue is missing or not numeric, which the
                            // catch below turns into a code-0 rejection; the boxed Integer is
                            // unboxed for each == comparison.
                            Integer returnValue = json.getInt("returnValue");

                            if (returnValue == 0) {
                                String url = json.getString("url");
                                // new URL throws MalformedURLException for a malformed string, and
                                // that too ends in the catch as a code-0 rejection carrying the
                                // exception message.
                                deferred.resolve(new URL(url));
                            } else if (returnValue == 1) {
                                deferred.reject(new NetworkException("Network", 1, "Invalid Credentials"));
                            } else {
                                deferred.reject(new NetworkException("Network", 2, "General Error"));
                            }
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Downloads one region image from the fixed region image base through downloadImage and
     * resolves with the same file name; the name is appended to the base without URL encoding.
     */
    static Promise<String, NetworkException, Void> fetchRegionImage (final Context context, final String filename) {
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        Server.downloadImage(context, "https://cdn.vendor.example/regionimages/", filename)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String filename) {
                        deferred.resolve(filename);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Registers this device with the given API key and optional language and, on success, stores
     * the receiver key, registration id, passwords and hash seed that later requests depend on.
     */
    static Promise<String, NetworkException, Void> registerReceiver (final Context context, final String sdkApiKey, String languageId) {
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();

        Date now = new Date();
        // The device id time is stamped immediately before the device id is read and sent, so both
        // are written in the same call.
        Preferences.setDeviceIdTime(context, now.getTime());
        params.put("deviceId", Preferences.getDeviceId(context));

        params.put("sdkApiKey", sdkApiKey);
        // A null or empty languageId is left out of the request rather than sent as an empty
        // field.
        if (languageId != null && !languageId.isEmpty()) {
            params.put("languageId", languageId);
        }

        // Sent unencrypted: an encrypted body needs the receiver key, API password and password
        // that this reply supplies, and buildRequestBody returns no body while the stored receiver
        // key is empty.
        requestApi(context, "apiSDKRegisterReceiver", params, false)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            // All five fields are read before anything is stored, so a reply
                            // missing any one of them rejects with code 0 and leaves the
                            // registered flag and every credential unchanged.
                            String receiverKey = json.getString("receiverKey");
                            String RegistrationId = json.getString("uuid");
                            String apiPassword = json.getString("appApiPassword");
                            String smsPassword = json.getString("smsPassword");
                            String passwordHashSeed = json.getString("passwordHashSeed");

                            // The registered flag is the first value written, but only after every
                            // read above has succeeded.
                            Preferences.setRegistered(context, true);

                            Preferences.setReceiverKey(context, receiverKey);
                            Preferences.setRegistrationId(context, RegistrationId);
                            Preferences.setApiPassword(context, apiPassword);
                            Preferences.setSmsPassword(context, smsPassword);
                            Preferences.setPasswordHashSeed(context, passwordHashSeed);

                            // The device hash is computed after the key, passwords and hash seed
                            // are stored, and it is saved as the password that buildRequestBody
                            // appends to every encrypted request.
                            String password = SytalinUtilities.computeDeviceHash(context);
                            Preferences.setPassword(context, password);

                            // The promise resolves with the uuid field, stored as the registration
                            // id, not with the receiver key.
                            deferred.resolve(RegistrationId);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Calls a server function whose name gets an Ex prefix, so functionName Foo invokes ExFoo. The
     * parameters pass through as given, null meaning none, and the raw JSON reply is the result
     * with no checks beyond the errorNo test in postRequestChecked.
     */
    static Promise<JSONObject, NetworkException, Void> callCustomFunction (final Context context, final String functionName, final Map<String, String> params) {
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        requestApi(context, "Ex" + functionName, params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(json);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Downloads region files, but first refreshes threat types and event source creators so that
     * region data is written only after both of those succeed. Offline it resolves with null
     * straight away and touches no file.
     */
    static Promise<Void, NetworkException, Void> fetchRegions (final Context context, final String languageId, final JSONObject regionInfo, Configuration.TranslationMethod translationMethod){
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            // Both sub-fetches start at once; their done callbacks are empty, and each sub-fetch
            // resolves null on its own when offline or when the server reports recent data, which
            // still counts as success for the join below.
            final Promise<JSONObject, NetworkException, Void> threatTypeDownload = Server.fetchThreatTypes(context, languageId)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject result) {
                            //Nothing here
                        }
                    });

            final Promise<JSONObject, NetworkException, Void> sourceCreatorDownload = Server.fetchEventSourceCreators(context)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject result) {
                            //Nothing here
                        }
                    });

            // when() waits for both promises, and then runs only if both resolve.
            // AsyncTask.execute uses a single serial background executor by default, so the
            // underlying HTTP calls still run one after another rather than in parallel.
            new DefaultDeferredManager().when(threatTypeDownload, sourceCreatorDownload)
                    .then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            final Map<String, String> params = new HashMap<String, String>();
                            // languageId goes through the plain parameter map; a null value would
                            // reach URLEncoder.encode inside buildJsonRequestBody and throw
                            // NullPointerException in the background task, rejecting the download.
                            params.put("languageId", languageId);

                            // The translation method is sent by its toString result.
                            params.put("translationMethod", translationMethod.toString());

                            final Map<String, JSONObject> jsonParams = new HashMap<String, JSONObject>();
                            // The region query is the only JSON-valued field; putting it in
                            // jsonParams lets buildJsonRequestBody serialise it with toString and
                            // URL-encode it like the plain fields.
                            jsonParams.put("regionInfoQuery", regionInfo);

                            Server.downloadRegions(context, params, jsonParams)
                                    .done(new DoneCallback<Void>() {
                                        @Override
                                        public void onDone(Void result) {
                                            deferred.resolve(null);
                                        }
                            }).fail(new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable result) {
                                    if (result.getClass().equals(NetworkException.class))
                                        deferred.reject((NetworkException) result);
                                    else {
                                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                                    }
                                }
                            });
                        }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject reject) {
                    // Either sub-fetch failing lands here; that sub-fetch's own NetworkException
                    // and code are dropped and replaced by a generic code-0 rejection.
                    deferred.reject(new NetworkException("Network (Unknown)", 0, "One subcall to getRegions to server failed"));
                    Log.e("Server", "One subcall to getRegions to server failed..");
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Sends the active flag as 1 or 0 and resolves with null once the server answers without a
     * nonzero errorNo; no local preference is changed.
     */
    static Promise<Void, NetworkException, Void> setReceiverActive (final Context context, final boolean active) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        final String activeStr = active ? "1" : "0";

        Map<String, String> params = new HashMap<String, String>();
        params.put("receiverActive", activeStr);

        requestApi(context, "setReceiverActive", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Uploads a device status document built by DeviceInfoCollector and resolves with the receiver
     * status in the reply, parsed and applied the same way as in fetchReceiverStatus. Offline it
     * resolves with null, so a caller has to handle a null status besides a rejection.
     */
    static Promise<ReceiverStatus, NetworkException, Void> updatePhoneStatus (final Context context, final boolean attemptLocationRequest, final boolean forceLocationRequest) {
        final Deferred deferred = new DeferredObject<ReceiverStatus, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            Map<String, String> params = new HashMap<String, String>();
            JSONObject deviceInfo;
            try {
                // Both location flags pass straight through to buildDeviceInfo.
                deviceInfo = DeviceInfoCollector.buildDeviceInfo(context, attemptLocationRequest, forceLocationRequest);
                JSONArray analytics = deviceInfo.getJSONArray("analytics");

                // Analytics.clearAmount receives the number of analytics entries in the document,
                // for example 5, and runs before setPhoneStatus is sent, so it runs whether or not
                // the upload later succeeds.
                Analytics.clearAmount(context, analytics.length());

                // The whole document goes to the server as the JSON text of a single field named
                // status.
                params.put("status", deviceInfo.toString());

            } catch (JSONException e) {
                // A document without an analytics array also ends here; the early return hands
                // back the already rejected promise before any request is queued.
                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                return deferred.promise();
            }

            requestApi(context, "setPhoneStatus", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            ReceiverStatus status = Server.parseReceiverStatus(context, json);

                            if (status != null) {
                                deferred.resolve(status);
                            } else {
                                deferred.reject(new NetworkException("Network", 0, "ReceiverStatus missing vital info"));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Fetches points of interest of several types around a coordinate and caches them per type
     * combination: the MD5, fetch time and encrypted file are all keyed by a string built from the
     * types' ordinals.
     */
    static Promise<JSONArray, NetworkException, Void> fetchPointsOfInterest (final Context context, final PointOfInterest.PointOfInterestType[] poiTypes, final String lang, double lat, double lon, int radius){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            // Offline it resolves null without touching the cached file or the fetch time.
            deferred.resolve(null);
        } else {
            List<String> list = new ArrayList<>();
            // Types are sent by their toString names while the cache key below uses ordinals, so
            // reordering the enum constants changes which cache entry a combination maps to.
            for(PointOfInterest.PointOfInterestType poiType : poiTypes) {
                list.add(poiType.toString());
            }
            JSONArray types = new JSONArray(list);

            String typeKey = "";

            // Ordinals are concatenated in array order with no separator: types with ordinals 0
            // and 3 give key 03 and file pois_03.json, the same types passed as [3, 0] give a
            // separate key 30, and an empty array gives an empty key and poiTypes [].
            for (PointOfInterest.PointOfInterestType poiType : poiTypes) {
                typeKey += poiType.ordinal();
            }

            // Copied to a final variable because the anonymous callback below can only capture
            // effectively final locals, and typeKey is reassigned in the loop.
            final String finalTypeKey = typeKey;
            final String md5 = Preferences.getPoiFeedMd5(context, typeKey);
            Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);
            params.put("lang", lang);
            // Coordinates are sent as String.valueOf doubles, for example 59.33, and the radius as
            // a plain integer string.
            params.put("lat", String.valueOf(lat));
            params.put("long", String.valueOf(lon));
            params.put("radius", String.valueOf(radius));
            params.put("poiTypes", types.toString());

            requestApi(context, "apiSDKGetPointsOfInterest", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                // Without a pointsOfInterest key the reply either confirms the
                                // stored MD5 is current (haveRecentData true, resolved as null) or
                                // is incomplete, which rejects with code 0.
                                if (!json.has("pointsOfInterest")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Point Of Interests missing vital info"));
                                    }
                                } else {
                                    // The log word follows the reply's md5: equal to the one sent
                                    // gives 'with old checksum', different gives 'with new
                                    // checksum', and absent gives 'without checksum'.
                                    Log.d("Server", "Received pois with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    // A reply without md5 stores an empty string, which the next
                                    // request for the same type key then sends as its md5.
                                    Preferences.setPoiFeedMd5(context, finalTypeKey, json.has("md5") ? json.getString("md5") : "");
                                    // getString yields the array's JSON text, because Android's
                                    // org.json coerces non-string values, and that text is what
                                    // gets written to the encrypted file.
                                    String poiString = json.getString("pointsOfInterest");

                                    SytalinUtilities.writeEncryptedString(context, "pois_" + finalTypeKey + ".json", poiString);
                                    deferred.resolve(json.getJSONArray("pointsOfInterest"));
                                }

                                // The fetch time for this type key is recorded after whichever
                                // branch above ran without throwing, so an up-to-date answer
                                // refreshes it too; an exception skips it.
                                Date now = new Date();
                                Preferences.setPoiFeedTime(context, finalTypeKey, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Identifies the device by getDeviceId, the same id registerReceiver sends.
     */
    static Promise<Void, NetworkException, Void> invalidatePhoneNumber (final Context context) {
        // Resolves null on any accepted reply and changes no local preference; the validated flag
        // is updated later, when a status reply is parsed.
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceId", Preferences.getDeviceId(context));

        requestApi(context, "invalidatePhoneNumber", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Looks up a shareable link for one incident by its key and resolves with it as a URL; a
     * missing permalink rejects with code 0 and returns at once, so resolve is never reached on
     * that path.
     */
    static Promise<URL, NetworkException, Void> fetchIncidentPermalink (final Context context, final Incident incident) {
        final Deferred deferred = new DeferredObject<URL, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("receiverMessageKey", incident.getKey());
        requestApi(context, "getReceiverMessagePermalink", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            if (!json.has("permalink")) {
                                deferred.reject(new NetworkException("Network", 0, "Permalink for incident missing vital info"));
                                return;
                            }
                            String permalink = json.getString("permalink");
                            URL permalinkUrl = new URL(permalink);
                            deferred.resolve(permalinkUrl);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Downloads one cobranding image from the fixed cobranding base through downloadImage and
     * resolves with the file name; the caller locates the file through the utility class's
     * getDataFile.
     */
    static Promise<String, NetworkException, Void> fetchCobrandingImage (final Context context, final String filename) {
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        Server.downloadImage(context, "https://cdn.vendor.example/cobranding/", filename)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String filename) {
                        deferred.resolve(filename);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Fetches the news list for one region from the RSS endpoint through postRequest, so unlike
     * the other fetchers it sends no function name, is not encrypted, skips the errorNo check and
     * is not retried. languageId is never sent; it only picks the cache file name and the time
     * key.
     */
    static Promise<JSONArray, NetworkException, Void> fetchLocalNews (final Context context, final String regionId, final String languageId){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("regionId", regionId);
            // Whatever format is asked for, postRequest parses the body as a JSON object, so a
            // reply that is not an object rejects.
            params.put("format", "json");

            postRequest(context, null, params, false)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("items")) {
                                    deferred.reject(new NetworkException("Network", 0, "LocalNews for region missing vital info"));
                                    return;
                                }

                                // items is read twice, once as JSON text for the file and once as
                                // an array for the result; if items is not an array the file is
                                // still written before getJSONArray throws and rejects.
                                String localNewsString = json.getString("items");

                                SytalinUtilities.writeEncryptedString(context, SytalinUtilities.getAvailableLocalNewsFileName(languageId), localNewsString);
                                deferred.resolve(json.getJSONArray("items"));

                                // The time is stored only after the write and the resolve; a reply
                                // without items returned earlier and leaves the previous time in
                                // place.
                                Date now = new Date();
                                Preferences.setAvailableLocalNewsTime(context, now.getTime(), languageId);
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Posts an apiSDKGetRegions request to the regions host and writes the plain-text reply
     * straight into encrypted data files, resolving with null after the whole stream is processed.
     * Unlike postRequestChecked it uses the JSON-capable body builder, is never retried, and never
     * reads an errorNo.
     */
    private static Promise<Void, Throwable, Void> downloadRegions(final Context context, final Map<String, String> params, final Map<String, JSONObject> jsonParams) {

        final DeferredAsyncTask<Void, Void, Void> task = new DeferredAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackgroundSafe(final Void... args) throws Exception {

                // The body is always encrypted, so a receiver key and passwords must already be
                // stored.
                final byte[] requestData = buildJsonRequestBody(context, "apiSDKGetRegions", params, jsonParams, true);

                Settings.refreshHost(context);
                final URL url = Settings.resolveHost(context, Settings.regionsUrl);

                HttpURLConnection connection;

                try {
                    // Only an openConnection failure becomes a 'Connection' error; failures while
                    // writing or reading later propagate as the original exception and are wrapped
                    // by the caller's fail callback as 'Network (Unknown)'.
                    connection = (HttpURLConnection) url.openConnection();
                } catch (final Exception e) {
                    throw new NetworkException("Connection");
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the body's byte count, which equals its character count
                // because the URL-encoded body is ASCII.
                connection.setRequestProperty("Content-Length", "" + Integer.toString(requestData.length));
                connection.setRequestProperty("Accept", "application/json");
                // 7000 ms to connect but 420000 ms, seven minutes, between reads, so a slow region
                // download can occupy this background task for a long time.
                connection.setConnectTimeout(7000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(420000);
                // Fixed-length streaming sends the body without buffering it in the connection and
                // requires exactly requestData.length bytes to be written.
                connection.setFixedLengthStreamingMode(requestData.length);
                // Redirects are followed, but the host check after reading rejects any reply that
                // ended on a different host than the one requested.
                connection.setInstanceFollowRedirects(true);

                final OutputStream out = connection.getOutputStream();
                out.write(requestData);
                out.flush();

                // getInputStream throws for HTTP error statuses, so 4xx and 5xx replies fail here,
                // before the host and status checks below are reached.
                final InputStream in = connection.getInputStream();

                // Read response
                BufferedReader reader;

                // The reply is read as UTF-8 lines in records of three: file name, file contents,
                // and modification time in seconds, so each file's contents must fit on one line.
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 4096);
                String filename;
                String contents;
                // All three lines are read before the name is checked, so a skipped record still
                // leaves the reader at the start of the next one. If the stream ends inside a
                // record, the missing timestamp reaches Long.parseLong as null, which throws
                // NumberFormatException and rejects after earlier files were already written.
                while ((filename = reader.readLine()) != null) {
                    contents = reader.readLine();
                    String dateTimeStr = reader.readLine();
                    // A name that is not a single plain file name skips only its own record; the
                    // remaining records are still written.
                    if (!isPlainFileName(filename)) {
                        Log.e("Server", "Skipping region file with invalid name");
                        continue;
                    }
                    SytalinUtilities.writeEncryptedString(context, filename, contents);
                    // Example: a timestamp line of 1700000000 becomes 1700000000000.
                    Long dateTime = Long.parseLong(dateTimeStr) * 1000;   // The server sends seconds, Date expects milliseconds
                    Date modifyDate = new Date(dateTime);
                    // The modification time is set after the write, so it reflects the server copy
                    // rather than the download moment; setLastModified's boolean result is not
                    // read.
                    final File imageFile = SytalinUtilities.getDataFile(context, filename);
                    if (imageFile.exists()) {
                        imageFile.setLastModified(modifyDate.getTime());
                    }
                }
                in.close();

                // Check that it was a fetch from the server and not a result from something else in between
                if (!url.getHost().equals(connection.getURL().getHost()))
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());

                // A 200 is required even after a readable body, so any other success code still
                // rejects with that code and message.
                if(connection.getResponseCode() != 200) {
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());
                }

                return null;
            }
        };

        // Executed with a null varargs array, which doInBackgroundSafe never reads; the returned
        // promise resolves with the null return value or rejects with whatever doInBackgroundSafe
        // throws.
        task.execute((Void[]) null);

        return task.promise();
    }

    /**
     * Accepts only a bare file name for the data directory: null, empty, . and .., and any name
     * containing a slash, backslash or NUL are refused, and the rest must equal File.getName of
     * itself. So eu.json passes while a/b.json and .. fail.
     */
    private static boolean isPlainFileName(final String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
            return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
            return false;
        return new File(name).getName().equals(name);
    }

    /**
     * Entry point for JSON API calls: sends through postRequestChecked with two retries, so a call
     * is attempted at most three times, and any rejection that leaves requestWithRetry is a
     * NetworkException.
     */
    private static Promise<JSONObject, Throwable, Void> requestApi(final Context context, final String functionName, final Map<String, String> params, final boolean encrypt) {
        return requestWithRetry(new DeferredObject<JSONObject, Throwable, Void>(), context, functionName, params, encrypt, 2);
    }

    /**
     * Recursive retry that settles one shared deferred: each failed attempt starts a fresh request
     * with retries minus one, and only the attempt with retries 0 rejects. With retries 2 the
     * attempts run with 2, 1 and 0, logging attemptsLeft 2 and then 1.
     */
    private static Promise<JSONObject, Throwable, Void> requestWithRetry(final Deferred<JSONObject, Throwable, Void> deferred, final Context context, final String functionName, final Map<String, String> params, final boolean encrypt, final int retries) {

        Server.postRequestChecked(context, functionName, params, encrypt)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(final JSONObject result) {
                        deferred.resolve(result);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                // All failures are retried, including errorNo rejections from postRequestChecked,
                // so a request the server refuses is sent three times, and a request whose reply
                // was lost after the server handled it is sent again.
                if (retries == 0) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                } else {
                    Log.e("Server", "try_request attemptsLeft: " + retries);
                    // There is no delay between attempts; the next request is queued as soon as
                    // this failure callback runs.
                    Server.requestWithRetry(deferred, context, functionName, params, encrypt, retries - 1);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Uses the same form encoding as buildRequestBody, except that functionName is always set and
     * a second map of JSON objects is serialised with toString and URL-encoded after the plain
     * fields. In this class only downloadRegions calls it.
     */
    private static byte[] buildJsonRequestBody(final Context context, final String function, final Map<String, String> params, final Map<String, JSONObject> jsonParams, final boolean encrypt) throws NetworkException {
        final Map<String, String> data = new HashMap<String, String>();

        // Set function
        data.put("functionName", function);

        // Add parameters
        if (params != null && !params.isEmpty())
            data.putAll(params);

        final Map<String, JSONObject> jsonData = new HashMap<String, JSONObject>();

        if (jsonParams != null && !jsonParams.isEmpty())
            jsonData.putAll(jsonParams);

        // Every body starts with the fixed apiVersion and authenticatestring pair; each further
        // pair is appended with a leading ampersand.
        final StringBuilder requestData = new StringBuilder("apiVersion=6&authenticatestring=YOUR_AUTHENTICATE_STRING");

        try {
            // HashMap iteration order is unspecified, so pair order can differ between calls and
            // the server identifies fields by name only. A null value reaches URLEncoder.encode
            // and throws NullPointerException.
            for (String key : data.keySet()) {
                requestData.append('&');
                requestData.append(key);
                requestData.append('=');
                requestData.append(URLEncoder.encode(data.get(key), "UTF-8"));
            }

            for (String key : jsonData.keySet()) {
                requestData.append('&');
                requestData.append(key);
                requestData.append('=');
                requestData.append(URLEncoder.encode(jsonData.get(key).toString(), "UTF-8"));
            }

            // With encryption, the whole plain body plus receiverKey and password becomes the
            // plaintext, and the wire body is only data= followed by the URL-encoded ciphertext.
            if (encrypt) {
                final String receiverKey = Preferences.getReceiverKey(context);
                final String password = Preferences.getPassword(context);

                // Returns null instead of a body when the stored receiver key is empty; isEmpty
                // also means the stored key must not be null.
                if (receiverKey.isEmpty())
                    return null;

                requestData.append("&receiverKey=").append(URLEncoder.encode(receiverKey, "UTF-8"));
                requestData.append("&password=").append(URLEncoder.encode(password, "UTF-8"));

                // Integer.parseInt requires the receiver key to be a decimal integer; anything
                // else throws NumberFormatException, which the catch below does not cover, so it
                // rejects the request task.
                String encryptedData = "data=" + URLEncoder.encode(SytalinUtilities.encryptPayload(Preferences.getApiPassword(context), requestData.toString(), Integer.parseInt(receiverKey)), "UTF-8");

                return encryptedData.getBytes();
            } else
                return requestData.toString().getBytes();
        } catch (final UnsupportedEncodingException e) {
            throw new NetworkException("Network (Client)", 0, "Failed to build request data.");
        }
    }

    /**
     * Builds the form-encoded POST body for postRequest and postRequestChecked. For example,
     * function setPhoneNumber with phoneNumber '+1 555' and no encryption gives the fixed prefix
     * followed by &functionName=setPhoneNumber&phoneNumber=%2B1+555, with pairs in HashMap order.
     */
    private static byte[] buildRequestBody(final Context context, final String function, final Map<String, String> params, final boolean encrypt) throws NetworkException {
        final Map<String, String> data = new HashMap<String, String>();

        // Set function
        if (function != null)
            data.put("functionName", function);

        // Add parameters
        if (params != null && !params.isEmpty())
            data.putAll(params);

        final StringBuilder requestData = new StringBuilder("apiVersion=6&authenticatestring=YOUR_AUTHENTICATE_STRING");

        try {
            for (String key : data.keySet()) {
                requestData.append('&');
                requestData.append(key);
                requestData.append('=');
                requestData.append(URLEncoder.encode(data.get(key), "UTF-8"));
            }

            // The ciphertext is keyed by the stored API password and the numeric receiver key, and
            // the plaintext already carries receiverKey and password, so all three values have to
            // be stored together, which registerReceiver does.
            if (encrypt) {
                final String receiverKey = Preferences.getReceiverKey(context);
                final String password = Preferences.getPassword(context);

                // Before a receiver key is stored this returns null in place of a body for every
                // encrypted request.
                if (receiverKey.isEmpty())
                    return null;

                requestData.append("&receiverKey=").append(URLEncoder.encode(receiverKey, "UTF-8"));
                requestData.append("&password=").append(URLEncoder.encode(password, "UTF-8"));

                // The receiver key is parsed as an int here, so a key with letters or beyond the
                // int range throws NumberFormatException and rejects the calling task.
                String encryptedData = "data=" + URLEncoder.encode(SytalinUtilities.encryptPayload(Preferences.getApiPassword(context), requestData.toString(), Integer.parseInt(receiverKey)), "UTF-8");

                // getBytes uses the default charset, UTF-8 on Android; the body is ASCII after URL
                // encoding, so its byte length equals its character count.
                return encryptedData.getBytes();
            } else
                return requestData.toString().getBytes();
        } catch (final UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this maps an exception that encode declares to a
            // 'Network (Client)' error with code 0.
            throw new NetworkException("Network (Client)", 0, "Failed to build request data.");
        }
    }

    /**
     * Downloads the full settings object and spreads it over preferences and three encrypted
     * files, storing the MD5 that parseReceiverStatus compares when it sets settingsChanged. It
     * resolves with null, and callers read the stored values afterwards.
     */
    static Promise<Void, NetworkException, Void> fetchAllSettings (final Context context){
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        requestApi(context,"apiSDKGetAllSettings", null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            // Every read in this block is required and all of them precede the
                            // first write, so a reply missing any of these keys rejects with code
                            // 0 and stores nothing.
                            String md5 = json.getString("md5").toString();
                            JSONObject allSettings = json.getJSONObject("allSettings");
                            // smsGateways must be a JSON object and is stored as its JSON text,
                            // while the other text settings are read with getString.
                            String smsGateways = allSettings.getJSONObject("smsGateways").toString();
                            boolean sendSmsOnRegionChange = allSettings.getBoolean("sendSmsOnRegionChange");
                            String emergencyButtons = allSettings.getString("emergencyButtons");
                            String emergencyPhoneNumbers = allSettings.getString("emergencyPhoneNumbers");
                            String subscriptionMetadata = allSettings.getString("subscriptionMetadata");
                            boolean allowWorldEvents = allSettings.getBoolean("allowWorldEvents");
                            boolean isAdmin = allSettings.getBoolean("isAdmin");
                            String supportEmail = allSettings.getString("supportEmail");
                            String appInfo = allSettings.getString("appInfo");
                            boolean trackingOnRegionChange = allSettings.getBoolean("trackingOnRegionChange");

                            Preferences.setSmsGateways(context, smsGateways);
                            Preferences.setSmsOnRegionChange(context, sendSmsOnRegionChange);
                            Preferences.setEmergencyButtons(context, emergencyButtons);
                            // Once this MD5 is stored, a status reply carrying the same MD5 no
                            // longer reports settingsChanged.
                            Preferences.setAllSettingsMd5(context, md5);

                            if(allSettings.has("anonymizationGridSize")) {
                                // The grid size is optional and stored narrowed to float, which
                                // keeps about seven significant digits, so 0.01 is stored as the
                                // nearest float.
                                Double gridSize = allSettings.getDouble("anonymizationGridSize");
                                Preferences.setAnonymizeGridSize(context, gridSize.floatValue());
                            }

                            if(allSettings.has("allowedTrackingMethods")) {
                                String allowedTrackingMethods = allSettings.getString("allowedTrackingMethods");
                                String previousAllowedTrackingMethods = Preferences.getAllowedTrackingMethods(context);
                                Preferences.setAllowedTrackingMethods(context, allowedTrackingMethods);

                                // The broadcast fires only when the stored string differs from the
                                // new one, compared as raw text, so receiving the same list again
                                // sends nothing.
                                if(!allowedTrackingMethods.equals(previousAllowedTrackingMethods)) {
                                    // The allowed methods are re-read through Configuration after
                                    // the new string is stored, so the broadcast carries enum
                                    // names rather than the raw server text.
                                    Configuration.TrackingMethod[] trackingMethodsServer = Configuration.getAllowedTrackingMethods(context);
                                    List<String> trackingMethodNames = new ArrayList<>();

                                    for (Configuration.TrackingMethod method : trackingMethodsServer) {
                                        trackingMethodNames.add(method.name());
                                    }

                                    String[] trackingMethods = trackingMethodNames.toArray(new String[trackingMethodNames.size()]);

                                    Intent stateIntent = new Intent("com.sytalin.sdk.ALLOWED_TRACKING_METHODS_CHANGED");
                                    stateIntent.putExtra("allowedTrackingMethods", trackingMethods);
                                    // setPackage restricts delivery of the broadcast to receivers
                                    // inside this app.
                                    stateIntent.setPackage(context.getPackageName());
                                    context.sendBroadcast(stateIntent);
                                }
                            }

                            // When the world-events permission flips, the world feed time is reset
                            // to 0 before the new flag is stored; an unchanged permission leaves
                            // the time alone.
                            if (allowWorldEvents != Preferences.isAllowWorldIncidentFeed(context)) {
                                Preferences.setIncidentWorldFeedTime(context, 0);
                                Preferences.setAllowWorldIncidentFeed(context, allowWorldEvents);
                            }

                            if (trackingOnRegionChange != Preferences.isTrackingOnRegionChange(context)) {
                                Preferences.setTrackingOnRegionChange(context, trackingOnRegionChange);
                            }

                            // isAdmin and supportEmail are written on every fetch, unlike the
                            // change-checked flags above.
                            Preferences.setAdmin(context, isAdmin);
                            Preferences.setSupportEmail(context, supportEmail);

                            // The three file writes come last, and their names are fixed rather
                            // than per language.
                            SytalinUtilities.writeEncryptedString(context, "appinfo.json", appInfo);
                            SytalinUtilities.writeEncryptedString(context, "subscriptionmetadata.json", subscriptionMetadata);
                            SytalinUtilities.writeEncryptedString(context, "emergencynumbers.json", emergencyPhoneNumbers);

                            deferred.resolve(null);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage()+ "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Downloads one agreement image from the fixed agreements base through downloadImage and
     * resolves with the file name, in the same way as the region and cobranding images.
     */
    static Promise<String, NetworkException, Void> fetchAgreementImage (final Context context, final String filename) {
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        Server.downloadImage(context, "https://cdn.vendor.example/agreements/", filename)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String filename) {
                        deferred.resolve(filename);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Downloads baseUrl plus filename over GET into a tmp_ file in the data directory, then
     * renames it onto the final name and resolves with the file name. A name that fails
     * isPlainFileName rejects before any connection is opened.
     */
    private static Promise<String, Throwable, Void> downloadImage (final Context context, final String baseUrl, final String filename) {
        final DeferredAsyncTask<Void, Void, String> task = new DeferredAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackgroundSafe(final Void... params) throws Exception {
                if (!isPlainFileName(filename)) {
                    Log.e("Server", "Could not save image");
                    throw new NetworkException("Network", 0, "Invalid image file name");
                }
                // The name is appended without URL encoding.
                URL imageUrl = new URL(baseUrl + filename);
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(7000);
                // Caching is allowed for this GET, unlike the POST requests, so an installed HTTP
                // response cache may answer it.
                connection.setUseCaches(true);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setReadTimeout(420000);
                connection.setInstanceFollowRedirects(true);

                // getInputStream throws for HTTP error statuses, so a missing image rejects here
                // before any file is created; no host or status check follows for images.
                final InputStream in = connection.getInputStream();
                final File tmpImageFile = SytalinUtilities.getDataFile(context, "tmp_" + filename);
                final FileOutputStream outStream = new FileOutputStream(tmpImageFile);
                // The copy uses a 128 KiB buffer and runs until read returns -1.
                final byte[] buffer = new byte[128 * 1024];
                int len;
                while((len = in.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                // Opening and closing a FileOutputStream creates the final file, or truncates an
                // existing one to zero bytes, before the rename below moves the temporary file
                // onto it.
                final File imageFile = SytalinUtilities.getDataFile(context, filename);
                final FileOutputStream endOutstream = new FileOutputStream(imageFile);
                endOutstream.close();
                outStream.close();
                in.close();

                final File tmpImageFile2 = SytalinUtilities.getDataFile(context, "tmp_" + filename);
                final File imageFile2 = SytalinUtilities.getDataFile(context, filename);

                // The else branch, which rejects with 'Could not save image', is taken only when
                // getDataFile returns null for either name.
                if(tmpImageFile2 != null && imageFile2 != null) {
                    tmpImageFile2.renameTo(imageFile2);
                } else {
                    Log.e("Server", "Could not save image");
                    throw new NetworkException("Network", 0, "Could not save image");
                }

                // Resolves with the name, not a path. Callers find the file through
                // SytalinUtilities.getDataFile.
                return filename;
            }
        };

        task.execute((Void[]) null);

        return task.promise();
    }

    /**
     * Conditional fetch of the available languages: sends the stored MD5, resolves null when
     * offline or when the server answers haveRecentData, otherwise stores the new MD5, writes
     * availablelanguages.json and resolves with the array.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAvailableLanguages (final Context context){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAvailableLanguagesMd5(context);

            Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "apiSDKGetAvailableLanguages", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("languages")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available languages missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available languages with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAvailableLanguagesMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String languagesString = json.getString("languages");

                                    SytalinUtilities.writeEncryptedString(context, "availablelanguages.json", languagesString);
                                    deferred.resolve(json.getJSONArray("languages"));
                                }

                                // The fetch time is updated after any reply that did not throw,
                                // including a haveRecentData answer.
                                Date now = new Date();
                                Preferences.setAvailableLanguagesTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Sends the number as given and resolves null; the validated flag is set only by
     * validateVerificationCode and by status parsing.
     */
    static Promise<Void, NetworkException, Void> setPhoneNumber (final Context context, final String phoneNumber) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("phoneNumber", phoneNumber);

        requestApi(context, "setPhoneNumber", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch of customer groups with its own MD5, fetch time and
     * availablecustomergroups.json, following the same three outcomes as the languages feed.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAvailableCustomerGroups (final Context context){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAvailableCustomerGroupsMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            Server.requestApi(context, "apiSDKGetAvailableCustomerGroups", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("customerGroups")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available customer groups missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available CustomerGroups with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAvailableCustomerGroupsMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String CustomerGroupsString = json.getString("customerGroups");
                                    SytalinUtilities.writeEncryptedString(context, "availablecustomergroups.json", CustomerGroupsString);
                                    deferred.resolve(json.getJSONArray("customerGroups"));
                                }

                                Date now = new Date();
                                Preferences.setAvailableCustomerGroupsTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Resolves true only for returnValue 0, which also stores the validated flag; any other number
     * resolves false rather than rejecting, so a wrong code and a failed request stay
     * distinguishable.
     */
    static Promise<Boolean, NetworkException, Void> validateVerificationCode (final Context context, final String code) {
        final Deferred deferred = new DeferredObject<Boolean, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("verificationCode", code);

        Server.requestApi(context, "validateVerificationCode", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            Boolean validated = false;
                            Integer returnValue = json.getInt("returnValue");

                            if (returnValue == 0) {
                                Preferences.setValidated(context, true);
                                validated = true;
                            }
                            deferred.resolve(validated);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch of the flags object; unlike the other feeds it records no fetch time, and
     * it resolves with a JSON object rather than an array.
     */
    static Promise<JSONObject, NetworkException, Void> fetchAllFlags (final Context context){
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAllFlagsMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            Server.requestApi(context, "apiSDKGetAllFlags", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("flags")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "All flags missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received all flags with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAllFlagsMd5(context, (json.has("md5") ? json.getString("md5") : ""));
                                    String flagString = json.getString("flags");

                                    SytalinUtilities.writeEncryptedString(context, "allflags.json", flagString);

                                    // The utility class's cache is cleared right after
                                    // allflags.json is written and before the promise resolves.
                                    SytalinUtilities.clearCache();

                                    deferred.resolve(json.getJSONObject("flags"));
                                }
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Assigns a subscription id. returnValue 0 marks the receiver subscribed and may store a new
     * host name; codes 3 to 6 reject with their own code and text, and any other nonzero value
     * rejects with code 1, which here means a general error rather than invalid credentials.
     */
    static Promise<Void, NetworkException, Void> assignSubscription (final Context context, final String subscriptionId){
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("subscriptionId", subscriptionId);

        requestApi(context,"apiSDKAssignSubscription", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            Integer returnValue = json.getInt("returnValue");

                            if (returnValue  == 0) {
                                Preferences.setSubscribed(context, true);

                                // As in parseReceiverStatus, hostname is optional and replaces the
                                // stored host name only when present.
                                if (json.has("hostname")) {
                                    String hostname = json.getString("hostname");
                                    Preferences.setHostName(context, hostname);
                                }

                                deferred.resolve(null);
                            } else {
                                if (returnValue  == 3) {
                                    deferred.reject(new NetworkException("Network", 3, "Subscription limit reached"));
                                } else if (returnValue  == 4) {
                                    deferred.reject(new NetworkException("Network", 4, "Invalid subscription"));
                                } else if (returnValue  == 5) {
                                    deferred.reject(new NetworkException("Network", 5, "Trial subscription not allowed"));
                                } else if (returnValue  == 6) {
                                    deferred.reject(new NetworkException("Network", 6, "Web only subscription not allowed"));
                                } else {
                                    deferred.reject(new NetworkException("Network", 1, "General Error"));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage()+ "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Background POST to the RSS endpoint that returns the reply parsed as a JSON object; it
     * ignores errorNo, so a server-side error reaches the caller as ordinary JSON. In this class
     * only fetchLocalNews uses it, without retries.
     */
    private static Promise<JSONObject, Throwable, Void> postRequest(final Context context, final String function, final Map<String, String> passedParams, final boolean encrypt) {

        final DeferredAsyncTask<Void, Void, JSONObject> task = new DeferredAsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackgroundSafe(final Void... params) throws Exception {
                // With encrypt false, as fetchLocalNews passes, the body is the plain form text
                // and no receiver key is needed.
                final byte[] requestData = buildRequestBody(context, function, passedParams, encrypt);

                Settings.refreshHost(context);
                final URL url = Settings.resolveHost(context, Settings.rssUrl);

                HttpURLConnection connection;

                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (final Exception e) {
                    throw new NetworkException("Connection");
                }

                // The first setRequestMethod is wrapped so that a ProtocolException becomes a
                // 'Protocol' error; the call after it sets the same method again.
                try {
                    connection.setRequestMethod("POST");
                } catch (final Exception e) {
                    throw new NetworkException("Protocol");
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + Integer.toString(requestData.length));
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(7000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(420000);
                connection.setFixedLengthStreamingMode(requestData.length);
                connection.setInstanceFollowRedirects(true);

                final OutputStream out = connection.getOutputStream();
                out.write(requestData);
                out.flush();

                final InputStream in = connection.getInputStream();

                // Read response
                byte[] response = null;
                // getContentLength is -1 when the header is absent, for example on chunked
                // replies, which selects the read-to-end branch; a length of 0 takes that branch
                // too.
                final int length = connection.getContentLength();

                // Undefined content length
                if (length <= 0) {
                    final ByteArrayOutputStream binOut = new ByteArrayOutputStream();

                    // Unknown-length bodies are gathered in 1 KiB reads into a growing byte stream
                    // until end of stream.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        binOut.write(buffer, 0, len);
                    }

                    response = binOut.toByteArray();
                } else {
                    response = new byte[length];

                    int len;
                    int offset = 0;
                    // A known length is read into an exactly sized array; the loop stops at that
                    // length or at end of stream, and a short stream leaves the rest of the array
                    // as zero bytes.
                    while (offset < length && (len = in.read(response, offset, length - offset)) != -1) {
                        offset += len;
                    }
                }

                in.close();

                // Check that it was a fetch from the server and not a result from something else in between
                if (!url.getHost().equals(connection.getURL().getHost()))
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());

                // The host and status checks run only after the whole body has been read, so a
                // wrong reply is still downloaded in full before it rejects.
                if(connection.getResponseCode() != 200) {
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());
                }

                // The body is decoded as UTF-8 whatever charset the Content-Type names, and must
                // be a JSON object; an array or non-JSON text throws JSONException and rejects.
                final JSONObject responseJSON = new JSONObject(new String(response, StandardCharsets.UTF_8));
                return responseJSON;
            }
        };

        task.execute((Void[]) null);

        return task.promise();
    }

    /**
     * Transport behind requestApi: builds the body, posts it to the app endpoint and returns the
     * reply as JSON, rejecting on a connection error, a changed host, a status other than 200, or
     * a nonzero errorNo.
     */
    private static Promise<JSONObject, Throwable, Void> postRequestChecked(final Context context, final String function, final Map<String, String> passedParams, final boolean encrypt) {

        final DeferredAsyncTask<Void, Void, JSONObject> task = new DeferredAsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackgroundSafe(final Void... params) throws Exception {
                // An encrypted call made before registration gets a null body here, since
                // buildRequestBody needs a stored receiver key.
                final byte[] requestData = buildRequestBody(context, function, passedParams, encrypt);

                // Host refresh and resolution happen inside the background task, so each retry
                // from requestWithRetry resolves the host again.
                Settings.refreshHost(context);
                final URL url = Settings.resolveHost(context, Settings.appUrl);

                HttpURLConnection connection;

                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (final Exception e) {
                    throw new NetworkException("Connection");
                }

                try {
                    connection.setRequestMethod("POST");
                } catch (final Exception e) {
                    throw new NetworkException("Protocol");
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + Integer.toString(requestData.length));
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(7000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(420000);
                connection.setFixedLengthStreamingMode(requestData.length);
                connection.setInstanceFollowRedirects(true);

                final OutputStream out = connection.getOutputStream();
                out.write(requestData);
                out.flush();

                final InputStream in = connection.getInputStream();

                // Read response
                byte[] response = null;
                // Same two-way read as postRequest: Content-Length decides between a fixed-size
                // array and reading to end of stream.
                final int length = connection.getContentLength();

                // Undefined content length
                if (length <= 0) {
                    final ByteArrayOutputStream binOut = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        binOut.write(buffer, 0, len);
                    }

                    response = binOut.toByteArray();
                } else {
                    response = new byte[length];

                    int len;
                    int offset = 0;
                    while (offset < length && (len = in.read(response, offset, length - offset)) != -1) {
                        offset += len;
                    }
                }

                in.close();

                // Check that it was a fetch from the server and not a result from something else in between
                if (!url.getHost().equals(connection.getURL().getHost()))
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());

                // A non-200 status rejects with the HTTP code as errorCode, which requestWithRetry
                // then retries like any other failure.
                if(connection.getResponseCode() != 200) {
                    throw new NetworkException("Network", connection.getResponseCode(), connection.getResponseMessage());
                }

                final JSONObject responseJSON = new JSONObject(new String(response, StandardCharsets.UTF_8));
                // A reply without errorNo, or with errorNo 0, is returned unchanged; a nonzero
                // errorNo becomes a NetworkException with that number as its code, so errorNo 7
                // with errorText x gives 'Network Error: 7: x'. errorText must then be present, or
                // getString throws JSONException instead.
                if(responseJSON.has("errorNo")) {
                    if(responseJSON.getInt("errorNo") != 0) {
                        Log.e("Server", "request: error: " + responseJSON.getInt("errorNo") + ": " + responseJSON.getString("errorText"));
                        throw new NetworkException("Network", responseJSON.getInt("errorNo"), responseJSON.getString("errorText"));
                    }
                }

                return responseJSON;
            }
        };

        task.execute((Void[]) null);

        return task.promise();
    }

    /**
     * Reads receiverActive as text and parses it as an integer: '1' gives true, '0' or any other
     * number gives false, and non-numeric text throws NumberFormatException, rejecting with code
     * 0.
     */
    static Promise<Boolean, NetworkException, Void> fetchReceiverActive (final Context context){
        final Deferred deferred = new DeferredObject<Boolean, NetworkException, Void>();

        Server.requestApi(context,"getReceiverActive",null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            // getString coerces a numeric 1 in the reply to the text 1, so the
                            // server may send either a number or a string.
                            String receiverActiveStr = json.getString("receiverActive");
                            Boolean receiverActive = Integer.valueOf(receiverActiveStr) == 1;
                            deferred.resolve(receiverActive);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Sends the given id to the setAndroidRegistrationId function and resolves null; the id is not
     * stored locally by this method.
     */
    static Promise<Void, NetworkException, Void> setRegistrationId (final Context context, final String registrationId) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("registrationId", registrationId);

        requestApi(context, "setAndroidRegistrationId", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Resolves with groupId as text; a numeric value is coerced to its string by getString, and a
     * missing key rejects with code 0.
     */
    static Promise<String, NetworkException, Void> fetchCustomerGroupId (final Context context) {
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        Server.requestApi(context,"getReceiverCustomerGroupId", null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            String groupId = json.getString("groupId");
                            deferred.resolve(groupId);
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Per-language conditional fetch: the MD5, the fetch time and the file name are all keyed by
     * languageId, so en uses availableregions_en.json and each language keeps its own cache.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAvailableRegions (final Context context, final String languageId) {
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAvailableRegionsMd5(context, languageId);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);
            params.put("languageId", languageId);

            Server.requestApi(context, "apiSDKGetAvailableRegions", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("regions")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available regions missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available regions with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAvailableRegionsMd5(context, languageId, json.has("md5") ? json.getString("md5") : "");
                                    final String regionsString = json.getString("regions");

                                    SytalinUtilities.writeEncryptedString(context, "availableregions_" + languageId + ".json", regionsString);
                                    deferred.resolve(json.getJSONArray("regions"));
                                }

                                Date now = new Date();
                                Preferences.setAvailableRegionsTime(context, languageId, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Local data is wiped only after the server confirms, so a failed unsubscribe keeps
     * everything; the wipe finishes before the promise resolves, so done callbacks already see the
     * cleared state.
     */
    static Promise<Void, NetworkException, Void> unsubscribe (final Context context){
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Server.requestApi(context, "unsubscribe", null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        Server.clearLocalData(context);
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch of general content. languageId is sent, but the stored MD5 and fetch time
     * are single values not keyed by language, and the file name generalcontent.json is fixed.
     */
    static Promise<JSONObject, NetworkException, Void> fetchGeneralContent (final Context context, final String languageId){
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getGeneralContentMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);
            params.put("languageId", languageId);

            requestApi(context, "apiSDKGetGeneralContent", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("content")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "General content missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received general content with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setGeneralContentMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String generalContentString = json.getString("content");
                                    SytalinUtilities.writeEncryptedString(context, "generalcontent.json", generalContentString);
                                    // The content text is parsed into a new JSONObject for the
                                    // result; content that is not an object throws and rejects
                                    // after the file was already written.
                                    deferred.resolve(new JSONObject(generalContentString));
                                }

                                Date now = new Date();
                                Preferences.setGeneralContentTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Fetches the travel booking with no MD5, so the full booking comes back each time. A booking
     * of false means there is none; anything else is written to travelbooking.json and must be a
     * JSON object.
     */
    static Promise<JSONObject, NetworkException, Void> fetchTravelBooking (final Context context){
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            requestApi(context, "getTravelBooking", null, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("booking")) {
                                    deferred.reject(new NetworkException("Network", 0, "Travel bookings missing vital info"));
                                } else {
                                    String travelBookingString = json.getString("booking");

                                    // getString coerces a boolean false to the text false, which
                                    // is how the no-booking case is detected.
                                    if (travelBookingString.equals("false")) {
                                        // No travel bookings, delete the stored file
                                        SytalinUtilities.getDataFile(context, "travelbooking.json").delete();
                                        deferred.resolve(null);
                                    } else {
                                        SytalinUtilities.writeEncryptedString(context, "travelbooking.json", travelBookingString);
                                        deferred.resolve(json.getJSONObject("booking"));
                                    }
                                }

                                // The time is updated after both the delete and the write
                                // branches, but not after the missing-booking rejection's
                                // exception path, since that path throws nothing and still reaches
                                // here.
                                Date now = new Date();
                                Preferences.setTravelBookingTime(context, now.getTime());

                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Per-language conditional fetch of currencies: the MD5, the fetch time and
     * availablecurrencies_<languageId>.json are all keyed by the language, like the regions feed.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAvailableCurrencies (final Context context, final String languageId){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAvailableCurrenciesMd5(context, languageId);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);
            params.put("languageId", languageId);

            requestApi(context, "apiSDKGetAvailableCurrencies", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("currencies")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available currencies missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available currencies with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAvailableCurrenciesMd5(context, languageId, json.has("md5") ? json.getString("md5") : "");
                                    String currenciesString = json.getString("currencies");

                                    SytalinUtilities.writeEncryptedString(context, "availablecurrencies_" + languageId + ".json", currenciesString);
                                    deferred.resolve(json.getJSONArray("currencies"));
                                }

                                Date now = new Date();
                                Preferences.setAvailableCurrenciesTime(context, languageId, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Conditional fetch of the welcome page as HTML text, stored as welcomepage.html and resolved
     * as a string rather than as JSON.
     */
    static Promise<String, NetworkException, Void> fetchWelcomePage (final Context context){
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getWelcomePageMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "getWelcomePage", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("welcomePage")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Welcome Page missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available weclomePage with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    final String welcomePageString = json.getString("welcomePage");
                                    // As in the other feeds, a reply without md5 stores an empty
                                    // string, so the next call asks for the full page again.
                                    Preferences.setWelcomePageMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    SytalinUtilities.writeEncryptedString(context, "welcomepage.html", welcomePageString);
                                    deferred.resolve(json.getString("welcomePage"));
                                }

                                Date now = new Date();
                                Preferences.setWelcomePageTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Per-language conditional fetch of nationalities; the MD5, the fetch time and
     * allnationalities_<languageId>.json all carry the language.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAllNationalities (final Context context, final String languageId){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAllNationalitiesMd5(context, languageId);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("languageId", languageId);
            params.put("md5", md5);

            requestApi(context, "apiSDKGetAllNationalities", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("nationalities")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "All nationalities missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received all nationalties with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAllNationalitiesMd5(context, languageId, json.has("md5") ? json.getString("md5") : "");
                                    String nationalitiesString = json.getString("nationalities");

                                    SytalinUtilities.writeEncryptedString(context, "allnationalities_" + languageId + ".json", nationalitiesString);
                                    deferred.resolve(json.getJSONArray("nationalities"));
                                }

                                Date now = new Date();
                                Preferences.setAllNationalitiesTime(context, languageId, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Conditional fetch of the analysis feed as HTML text, stored as analysisfeed.html and
     * resolved as a string.
     */
    static Promise<String, NetworkException, Void> fetchAnalysisFeed (final Context context){
        final Deferred deferred = new DeferredObject<String, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAnalysisFeedMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "getAnalysisFeed", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("analysisFeed")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Analysis Feed missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available analysisFeed with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    final String analysisFeedString = json.getString("analysisFeed");
                                    Preferences.setAnalysisFeedMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    SytalinUtilities.writeEncryptedString(context, "analysisfeed.html", analysisFeedString);
                                    deferred.resolve(json.getString("analysisFeed"));
                                }

                                Date now = new Date();
                                Preferences.setAnalysisFeedTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Fetches the receiver's incident feed after refreshing threat types and event source
     * creators, the same gating as fetchRegions. The result has three forms: a new array, an empty
     * array when the server clears the feed, and null when nothing changed or the device is
     * offline.
     */
    static Promise<JSONArray, NetworkException, Void> fetchIncidents (final Context context, final String languageId){

        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            // Incidents are stored only once both of these refreshes succeeded; with no change on
            // the server each of them resolves null and the join still proceeds.
            final Promise<JSONObject, NetworkException, Void> threatTypeDownload = Server.fetchThreatTypes(context, languageId)
                    .done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject result) {
                    //Nothing here
                }
            });

            final Promise<JSONObject, NetworkException, Void> sourceCreatorDownload = Server.fetchEventSourceCreators(context)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject result) {
                            //Nothing here
                        }
                    });

            new DefaultDeferredManager().when(threatTypeDownload, sourceCreatorDownload)
                    .then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {

                            final String md5 = Preferences.getIncidentFeedMd5(context);

                            final Map<String, String> params = new HashMap<String, String>();
                            params.put("md5", md5);
                            params.put("lang", languageId);

                            requestApi(context, "getReceiverMessageOverviewAndContentForAllReceiverMessageKeys", params, true)
                                    .done(new DoneCallback<JSONObject>() {
                                        @Override
                                        public void onDone(JSONObject json) {
                                            try {
                                                Log.d("Server", "Received incidents with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");

                                                // The reply's MD5 is stored before the branches
                                                // below, and an absent md5 stores an empty string,
                                                // which the next request then sends.
                                                Preferences.setIncidentFeedMd5(context, json.has("md5") ? json.getString("md5") : "");

                                                // With messages present, the array is written to
                                                // incidents.json and the fetch time is updated; only
                                                // this branch refreshes the time.
                                                if (json.has("receiverMessages")) {
                                                    SytalinUtilities.writeEncryptedArray(context, "incidents.json", json.getJSONArray("receiverMessages"));
                                                    Date now = new Date();
                                                    Preferences.setIncidentFeedTime(context, now.getTime());
                                                    deferred.resolve(json.getJSONArray("receiverMessages"));
                                                } else if (json.has("md5")) {
                                                    // No messages but an md5 decides by checksum: a
                                                    // different md5 than the one sent empties the file
                                                    // and resolves an empty array, the same md5 resolves
                                                    // null. Sending abc and getting back def with no
                                                    // messages therefore clears the feed.
                                                    if (!json.getString("md5").equals(md5)) {
                                                        //Server wants us to erase previous incident feed
                                                        SytalinUtilities.writeEncryptedArray(context, "incidents.json", new JSONArray());
                                                        JSONArray emptyResult = new JSONArray();
                                                        deferred.resolve(emptyResult);
                                                    } else {
                                                        //Server tells us nothing has changed
                                                        deferred.resolve(null);
                                                    }
                                                } else {
                                                    // Neither messages nor md5 rejects with code 0, and
                                                    // the empty MD5 stored above stays, so the next
                                                    // request asks for the whole feed.
                                                    deferred.reject(new NetworkException("Network", 0, "Incident feed response missing vital info"));
                                                }
                                            } catch (Exception e) {
                                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                                            }
                                        }
                                    }).fail(new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable result) {
                                    if (result.getClass().equals(NetworkException.class))
                                        deferred.reject((NetworkException) result);
                                    else {
                                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                                    }
                                }
                            });

                        }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject reject) {
                    // The failing sub-fetch's own error is not forwarded; only this fixed text and
                    // code 0 reach the caller.
                    deferred.reject(new NetworkException("Network (Unknown)", 0, "One subcall to getIncidentFeed to server failed"));
                    Log.e("Server", "One subcall to getIncidentFeed to server failed..");
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Requests an API token; returnValue 0 yields an ApiToken whose expiry is moved earlier, 1
     * rejects as invalid credentials with code 1, and anything else rejects with code 2.
     */
    static Promise<ApiToken, NetworkException, Void> fetchApiToken (final Context context){

        final Deferred deferred = new DeferredObject<ApiToken, NetworkException, Void>();

        Server.requestApi(context, "apiSDKGetApiToken", null, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        try {
                            Integer returnValue = json.getInt("returnValue");
                            if (returnValue == 0) {
                                String tokenString = json.getString("token");
                                long unixTime = json.getLong("utcEpochExpirationTime");
                                // Example: an expiry of 2000000 seconds becomes 2000000 × 1000 −
                                // 3600000 = 1996400000 ms.
                                unixTime = unixTime * 1000 - 3600000;   // convert into milliseconds and expire an hour early
                                Date expiration = new Date(unixTime);

                                ApiToken token = new ApiToken(tokenString, expiration);
                                deferred.resolve(token);
                            } else if (returnValue == 1) {
                                deferred.reject(new NetworkException("Network", 1, "Invalid Credentials"));
                            } else {
                                deferred.reject(new NetworkException("Network", 2, "General Error"));
                            }
                        } catch (Exception e) {
                            Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                        }
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * World counterpart of fetchIncidents with its own MD5, fetch time and worldincidents.json;
     * the three outcomes and the sub-fetch gating are the same. fetchAllSettings resets this
     * feed's time when the world-events permission changes.
     */
    static Promise<JSONArray, NetworkException, Void> fetchWorldIncidents (final Context context, final String languageId){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final Promise<JSONObject, NetworkException, Void> threatTypeDownload = Server.fetchThreatTypes(context, languageId).done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject result) {
                    //Nothing here
                }
            });

            final Promise<JSONObject, NetworkException, Void> sourceCreatorDownload = Server.fetchEventSourceCreators(context).done(new DoneCallback<JSONObject>() {
                @Override
                public void onDone(JSONObject result) {
                    //Nothing here
                }
            });

            new DefaultDeferredManager().when(threatTypeDownload, sourceCreatorDownload)
                    .then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {

                            final String md5 = Preferences.getIncidentWorldFeedMd5(context);

                            final Map<String, String> params = new HashMap<String, String>();
                            params.put("md5", md5);
                            params.put("lang", languageId);

                            requestApi(context, "getReceiverMessageOverviewAndContentForWorldReceiverMessageKeys", params, true)
                                    .done(new DoneCallback<JSONObject>() {
                                        @Override
                                        public void onDone(JSONObject json) {
                                            try {
                                                Log.d("Server", "Received world incidents with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");

                                                // The world MD5 is stored before branching, exactly
                                                // as in the regional feed, so an absent md5 again
                                                // leaves an empty string for the next request.
                                                Preferences.setIncidentWorldFeedMd5(context, json.has("md5") ? json.getString("md5") : "");

                                                if (json.has("receiverMessages")) {
                                                    SytalinUtilities.writeEncryptedArray(context, "worldincidents.json", json.getJSONArray("receiverMessages"));
                                                    Date now = new Date();
                                                    Preferences.setIncidentWorldFeedTime(context, now.getTime());
                                                    deferred.resolve(json.getJSONArray("receiverMessages"));
                                                } else if (json.has("md5")) {
                                                    if (!json.getString("md5").equals(md5)) {
                                                        //Server wants us to erase previous incident feed
                                                        SytalinUtilities.writeEncryptedArray(context, "worldincidents.json", new JSONArray());
                                                        JSONArray emptyResult = new JSONArray();
                                                        deferred.resolve(emptyResult);
                                                    } else {
                                                        //Server tells us nothing has changed
                                                        deferred.resolve(null);
                                                    }
                                                } else {
                                                    deferred.reject(new NetworkException("Network", 0, "Incident world feed response missing vital info"));
                                                }
                                            } catch (Exception e) {
                                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                                            }

                                        }
                                    }).fail(new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable result) {
                                    if (result.getClass().equals(NetworkException.class))
                                        deferred.reject((NetworkException) result);
                                    else {
                                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                                    }
                                }
                            });
                        }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject reject) {
                    deferred.reject(new NetworkException("Network (Unknown)", 0, "One subcall to getIncidentWorldFeed to server failed"));
                    Log.e("Server", "One subcall to getIncidentWorldFeed to server failed..");
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Conditional fetch of agreements, stored as availableagreements.json and resolved as an
     * array; agreement images are downloaded separately through fetchAgreementImage.
     */
    static Promise<JSONArray, NetworkException, Void> fetchAgreements (final Context context){

        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getAvailableAgreementsMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "apiSDKGetAgreements", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("agreements")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available agreements missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available agreements with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setAvailableAgreementsMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String agreementsString = json.getString("agreements");

                                    SytalinUtilities.writeEncryptedString(context, "availableagreements.json", agreementsString);
                                    deferred.resolve(json.getJSONArray("agreements"));
                                }

                                Date now = new Date();
                                Preferences.setAvailableAgreementsTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Uploads the emergency button event log as one field through setEmergency and resolves null;
     * like every requestApi call it can be sent up to three times.
     */
    static Promise<Void, NetworkException, Void> setEmergencyEventLog (final Context context, final String eventLog) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("emergencyButtonEventLog", eventLog);

        Server.requestApi(context, "setEmergency", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(final JSONObject result) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch of the available chat sessions, stored as chatsessions.json with its own
     * MD5 and fetch time, and resolved as an array.
     */
    static Promise<JSONArray, NetworkException, Void> fetchChatSessions (final Context context){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getChatSessionsMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "getChatSessions", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("availableChatSessions")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available chat sessions missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available chat sessions with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setChatSessionsMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String sessionsString = json.getString("availableChatSessions");

                                    SytalinUtilities.writeEncryptedString(context, "chatsessions.json", sessionsString);
                                    deferred.resolve(json.getJSONArray("availableChatSessions"));
                                }

                                Date now = new Date();
                                Preferences.setChatSessionsTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Sends the group id as given and resolves null; the id is not stored locally, and
     * fetchCustomerGroupId reads it back from the server.
     */
    static Promise<Void, NetworkException, Void> setCustomerGroupId (final Context context, final String groupId) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);

        requestApi(context, "setReceiverCustomerGroupId", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch whose payload key is the lower-case emergencystatus; the value is stored
     * in emergencystatus.json and resolved as a JSON array.
     */
    static Promise<JSONArray, NetworkException, Void> fetchEmergencyStatus (final Context context){
        final Deferred deferred = new DeferredObject<JSONArray, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            final String md5 = Preferences.getEmergencyStatusMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "apiSDKGetEmergencyStatus", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("emergencystatus")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available emergencystatus missing vital info"));
                                    }
                                } else {

                                    Log.d("Server", "Received available emergency status with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setEmergencyStatusMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String emergencyStatusString = json.getString("emergencystatus");

                                    SytalinUtilities.writeEncryptedString(context, "emergencystatus.json", emergencyStatusString);

                                    deferred.resolve(json.getJSONArray("emergencystatus"));
                                }

                                Date now = new Date();
                                Preferences.setEmergencyStatusTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * The function name SetReceiverLanguageId is sent with its capital S exactly as written; the
     * language is not stored locally here.
     */
    static Promise<Void, NetworkException, Void> setLanguageId (final Context context, final String languageId) {
        final Deferred deferred = new DeferredObject<Void, NetworkException, Void>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("languageId", languageId);

        requestApi(context, "SetReceiverLanguageId", params, true)
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject json) {
                        deferred.resolve(null);
                    }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if (result.getClass().equals(NetworkException.class))
                    deferred.reject((NetworkException) result);
                else {
                    Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                    deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Conditional fetch of event source creators, run by fetchRegions and both incident fetches
     * before their main request. After writing sourcecreators.json it clears SourceCreator's cache
     * and resolves with a JSON object.
     */
    static Promise<JSONObject, NetworkException, Void> fetchEventSourceCreators (final Context context){
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {
            final String md5 = Preferences.getSourceCreatorsMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);

            requestApi(context, "apiSDKGetAvailableEventSourceCreators", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("availableEventSourceCreators")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available source creators vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available event source creators with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setSourceCreatorsMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String sourceCreatorsString = json.getString("availableEventSourceCreators");

                                    SytalinUtilities.writeEncryptedString(context, "sourcecreators.json", sourceCreatorsString);

                                    SourceCreator.clearCache();
                                    deferred.resolve(json.getJSONObject("availableEventSourceCreators"));
                                }

                                Date now = new Date();
                                Preferences.setSourceCreatorsTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Conditional fetch of threat types. The file name carries the language,
     * threattypes_<languageId>.json, while the stored MD5 and fetch time are single values without
     * it.
     */
    static Promise<JSONObject, NetworkException, Void> fetchThreatTypes (final Context context, final String languageId){
        final Deferred deferred = new DeferredObject<JSONObject, NetworkException, Void>();

        if (!DeviceInfoCollector.isNetworkConnected(context)) {
            Log.d("Server", "No internet connection..");
            deferred.resolve(null);
        } else {

            final String md5 = Preferences.getThreatTypesMd5(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("md5", md5);
            params.put("languageId", languageId);

            requestApi(context, "apiSDKGetAvailableThreatTypes", params, true)
                    .done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject json) {
                            try {
                                if (!json.has("availableThreatTypes")) {
                                    if (json.has("haveRecentData") && json.getBoolean("haveRecentData")) {
                                        deferred.resolve(null);
                                    } else {
                                        deferred.reject(new NetworkException("Network", 0, "Available threat types missing vital info"));
                                    }
                                } else {
                                    Log.d("Server", "Received available threat types with" + (json.has("md5") ? (json.getString("md5").equals(md5) ? " old" : " new") : "out") + " checksum.");
                                    Preferences.setThreatTypesMd5(context, json.has("md5") ? json.getString("md5") : "");
                                    String threatTypesString = json.getString("availableThreatTypes");

                                    SytalinUtilities.writeEncryptedString(context, "threattypes_" + languageId + ".json", threatTypesString);

                                    // The icon cache is cleared only after the new threat types
                                    // have been written, and before the promise resolves.
                                    CustomThreatType.clearIconCache();

                                    deferred.resolve(json.getJSONObject("availableThreatTypes"));
                                }

                                Date now = new Date();
                                Preferences.setThreatTypesTime(context, now.getTime());
                            } catch (Exception e) {
                                Log.e("Server", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                deferred.reject(new NetworkException("Network", 0, e.getMessage()));
                            }
                        }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (result.getClass().equals(NetworkException.class))
                        deferred.reject((NetworkException) result);
                    else {
                        Log.e("Server", result.getMessage() + "\n" + Log.getStackTraceString(result));
                        deferred.reject(new NetworkException("Network (Unknown)", 0, result.getMessage()));
                    }
                }
            });
        }

        return deferred.promise();
    }

    /**
     * Clears preferences first and then deletes all data files; in this class it runs when a
     * status reply reports deletion and after a confirmed unsubscribe.
     */
    static void clearLocalData(final Context context) {
        Preferences.clearPreferences(context);
        SytalinUtilities.deleteAllFiles(context);
    }

    /**
     * Rejection type of the package-level promises: errorType names the layer, errorCode carries a
     * server, HTTP or return code (0 for local failures), and errorText the detail. ('Network', 4,
     * 'Invalid subscription') has the message 'Network Error: 4: Invalid subscription'.
     */
    static class NetworkException extends Exception {
        String errorType = "";
        int errorCode = 0;
        String errorText = "";

        NetworkException(String errorType, int errorCode, String errorText) {
            super(errorType + " Error: " + errorCode + ": " + errorText);
            this.errorType = errorType;
            this.errorCode = errorCode;
            this.errorText = errorText;
        }

        /**
         * The message uses the given type, for example 'Connection Error', but errorType is set to
         * Network, so the given type survives only in getMessage.
         */
        NetworkException(String errorType) {
            super(errorType + " Error");
            this.errorType = "Network";
            this.errorCode = 0;
            this.errorText = "";
        }

        /**
         * Plain form with message 'Network Error', errorType Network and code 0.
         */
        NetworkException() {
            super("Network Error");
            this.errorType = "Network";
            this.errorCode = 0;
            this.errorText = "";
        }
    }
}
