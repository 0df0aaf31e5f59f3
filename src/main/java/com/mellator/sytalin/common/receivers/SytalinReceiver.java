/*
 * Reacts to SDK and system broadcasts by action string. Two actions post a fixed-id local
 * notification, and a region change saves the new region and may prompt the user to enable
 * tracking. A change to the allowed tracking methods moves the SDK onto an allowed method and
 * records it in preferences, and a package replacement starts UpgradeService. Configuration reads
 * and writes are asynchronous jdeferred promises, so preferences and notifications are only
 * touched inside their done callbacks.
 */
package com.mellator.sytalin.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.services.LocalNotification;
import com.mellator.sytalin.common.services.UpgradeService;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sytalin;

import java.util.Arrays;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Handles broadcasts from the Sytalin SDK. Actions that break out of the switch share the
 * notification posted at the end. All other actions do their own work and return.
 */
public class SytalinReceiver extends BroadcastReceiver {

    /**
     * Reads the SDK configuration asynchronously and prompts only when the service is off or the
     * method is anything other than PRECISE; otherwise nothing is shown.
     */
    private void showActivateTrackingNotification(final Context context) {
        Sytalin.getConfiguration(context).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration mConfig) {
                // The trailing flags add the tracking-on-region-change extra to the launch intent,
                // keep the fixed id 1004 so a repeated prompt replaces the earlier one, and play
                // sound.
                if (!mConfig.mServiceEnabled || mConfig.mTrackingMethod != Configuration.TrackingMethod.PRECISE)
                    LocalNotification.sendLocalNotificationDefaultTitle(context,
                            1004,
                            null,
                            context.getString(R.string.push_activate_tracking),
                            null,
                            null,
                            null,
                            null,
                            true,
                            true,
                            true);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            // When the configuration cannot be read, no prompt is posted and nothing is logged.
            @Override
            public void onFail(Sytalin.Error error) {
            }
        });
    }

    /**
     * A null list does nothing. If the current method's enum name is in the list it is kept;
     * otherwise the first listed method in the order SUBREGION, CITY, PRECISE, COUNTRY wins. For
     * example, current PRECISE with ["COUNTRY", "CITY"] switches to CITY.
     */
    private static void applyAllowedTrackingMethods(final Context context, final String[] allowedTrackingMethods) {
        if (allowedTrackingMethods != null) {
            Sytalin.getConfiguration(context).done(new DoneCallback<Configuration>() {
                @Override
                public void onDone(final Configuration config) {
                    // Stays null when the current method is still allowed or when no known name is
                    // listed, and in both cases nothing is written.
                    Configuration.TrackingMethod method = null;
                    // Matching is on exact enum names, so the broadcast strings must equal names
                    // such as "CITY" character for character.
                    if (Arrays.asList(allowedTrackingMethods).contains(config.mTrackingMethod.name())) {
                        Log.d("Sytalin", "current tracking method still allowed " + config.mTrackingMethod.name());
                    } else {
                        if (Arrays.asList(allowedTrackingMethods).contains(Configuration.TrackingMethod.SUBREGION.name())) {
                            method = Configuration.TrackingMethod.SUBREGION;
                        } else if (Arrays.asList(allowedTrackingMethods).contains(Configuration.TrackingMethod.CITY.name())) {
                            method = Configuration.TrackingMethod.CITY;
                        } else if (Arrays.asList(allowedTrackingMethods).contains(Configuration.TrackingMethod.PRECISE.name())) {
                            method = Configuration.TrackingMethod.PRECISE;
                        } else if (Arrays.asList(allowedTrackingMethods).contains(Configuration.TrackingMethod.COUNTRY.name())) {
                            method = Configuration.TrackingMethod.COUNTRY;
                        }

                        // With no recognised name, the configuration, preferences and
                        // notifications all stay as they were.
                        if (method != null) {
                            config.mTrackingMethod = method;
                            // Copied into an effectively final local so the nested callback can
                            // read it.
                            final Configuration.TrackingMethod method1 = method;

                            // Preferences and the notification follow only after the SDK accepts
                            // the new configuration; on failure the error is logged and the stored
                            // preferences keep the old method.
                            Sytalin.setConfiguration(context, config).done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void result) {
                                    // The exact-positioning preference is true only when the
                                    // chosen method is PRECISE.
                                    Utils.saveBooleanToPref(context, context.getString(R.string.exact_positioning_key),
                                            method1.equals(Configuration.TrackingMethod.PRECISE));
                                    Utils.saveStringToPref(context, context.getString(R.string.tracking_method_key), method1.name());

                                    // Fixed id 1005 replaces any earlier method-change notice and
                                    // plays sound, without the tracking-on-region-change extra.
                                    LocalNotification.sendLocalNotificationDefaultTitle(context,
                                            1005,
                                            null,
                                            context.getString(R.string.tracking_method_changed_notification),
                                            null,
                                            null,
                                            null,
                                            null,
                                            false,
                                            true,
                                            true);
                                }
                            }).fail(new FailCallback<Sytalin.Error>() {
                                @Override
                                public void onFail(Sytalin.Error error) {
                                    Log.e("Sytalin", "setConfiguration: " + error.getMessage(context));
                                }
                            });
                        }
                    }
                }
            }).fail(new FailCallback<Sytalin.Error>() {
                @Override
                public void onFail(Sytalin.Error error) {
                    Log.e("Sytalin", "getConfiguration: " + error.getMessage(context));
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // notificationTitle and id are assigned only in the cases that break out to the shared
        // notification at the end.
        String notificationTitle;
        int id;
        boolean withSound = false;

        switch (intent.getAction()) {
            case "com.sytalin.sdk.REQUEST_PERMISSIONS":
                // Hands the requested permission names to Utils and posts no notification.
                Utils.getSMSFilteredPermissions(intent.getExtras().getStringArray("permissions"));
                return;
            case "com.sytalin.sdk.SET_PHONE_NUMBER":
                // Id 1001 with sound, so a repeated request replaces the earlier phone-number
                // prompt audibly.
                id = 1001;
                notificationTitle = context.getString(R.string.push_set_phone_number);
                withSound = true;
                break;
            case "com.sytalin.sdk.REGISTER":
                // Id 1003 without sound.
                id = 1003;
                notificationTitle = context.getString(R.string.not_registered);
                break;
            case "com.sytalin.sdk.NEW_REGION":
                // Each extra is read in its own try, so failing to save the region still lets the
                // tracking prompt below run.
                try {
                    Utils.saveStringToPref(context, context.getString(R.string.selectedregion_key), intent.getExtras().getString("region"));
                } catch (Exception e) {
                    // ignore
                }

                try {
                    // A missing flag reads as false through getBoolean's default, so no prompt is
                    // shown.
                    if (intent.getExtras().getBoolean("trackingOnRegionChange"))
                        showActivateTrackingNotification(context);
                } catch (Exception e) {
                    // ignore
                }

                return;
            case "com.sytalin.sdk.ALLOWED_TRACKING_METHODS_CHANGED":
                applyAllowedTrackingMethods(context,
                        intent.getExtras().getStringArray("allowedTrackingMethods"));
                return;
            // Location provider changes are received but not acted on.
            case "android.location.PROVIDERS_CHANGED":
                return;
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // After the app is updated, UpgradeService is started.
                context.startService(new Intent(context, UpgradeService.class));
                return;
            default:
                return;
        }

        // Title is null so the app name is used, and resolveNotificationId is true, so the same
        // action replaces its previous notification instead of stacking.
        LocalNotification.sendLocalNotificationDefaultTitle(context, id, null, notificationTitle, null, null, null, null, false, true, withSound);
    }
}
