/*
 * Builds and posts the app's notifications on a single channel. sendLocalNotificationDefaultTitle
 * ensures the channel exists and lays out title and text by Android version. It attaches the app's
 * launch intent with any non-null keys as extras, posts the notification, and, when
 * NotificationActivity is declared in the manifest, also opens it straight away with the message.
 * sendLocalNotificationUpgrade builds an indeterminate-progress notification that opens
 * LauncherScreenActivity and returns it unposted, leaving the caller to show it.
 */
package com.mellator.sytalin.common.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.LauncherScreenActivity;
import com.mellator.sytalin.common.activities.NotificationActivity;

import java.util.Date;

public class LocalNotification {

    /**
     * R.string.app_name is an int resource id, so the channel id is that number followed by the
     * suffix, not the app's displayed name.
     */
    private final static String channelId = R.string.app_name + "_notification_channel";

    private static int generateNotificationId() {
        // Seconds since the epoch, wrapped below Integer.MAX_VALUE; for example, 3,000,000,000,000
        // ms gives 3,000,000,000 s, which becomes 852,516,353. Two calls within the same second
        // return the same value.
        return (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);
    }

    /**
     * Runs before every post, but channels exist only from Android O on. Android keeps most
     * settings of an existing channel, so the vibration chosen on the first creation generally
     * stays in force.
     */
    private static void createNotificationChannel(Context context, NotificationManager notificationManager, boolean newUpdate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name and description are likewise built from the numeric resource id.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, (R.string.app_name) + " Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription((R.string.app_name) + " Channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            if (newUpdate) {
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000});
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * True only when the manifest declares NotificationActivity; a null PackageManager or a
     * NameNotFoundException both yield false.
     */
    private static boolean isNotificationActivityRegistered(Context context) {
        boolean isRegistered = false;

        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            ComponentName componentName = new ComponentName(context, NotificationActivity.class);
            ActivityInfo activityInfo = null;

            try {
                activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            isRegistered = activityInfo != null;
        }

        return isRegistered;
    }

    /**
     * id is used only when resolveNotificationId is true, and a null title falls back to the app
     * name. Each of the four keys is added to the launch intent only when non-null.
     */
    public static void sendLocalNotificationDefaultTitle(Context context,
                                                         int id,
                                                         String title,
                                                         String text,
                                                         String incidentKey,
                                                         String twoFaCode,
                                                         String travelSegmentKey,
                                                         String chataccessKey,
                                                         boolean trackingOnRegionChange,
                                                         boolean resolveNotificationId,
                                                         boolean withSound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, notificationManager, withSound);

        String appName = context.getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder;

        // Before Android N the title is prefixed with the app name and the text sits below it;
        // from N on, the text is the collapsed title and the expanded view shows the title over
        // the full text.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String notificationTitle = title != null ? appName + " - " + title : appName;

            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    .setContentTitle(notificationTitle)
                    .setContentText(text);
        } else {
            String notificationTitle = title != null ? title : appName;

            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    .setContentTitle(text)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(notificationTitle)
                            .bigText(text));
        }

        notificationBuilder.setLights(Color.RED, 500, 1000);
        // Sound and vibration are set only when requested; from Android O on the channel's own
        // settings apply instead.
        if (withSound) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setVibrate(new long[]{1000, 1000});
        }

        // The app's own launch intent, so a tap opens whichever activity is the launcher entry and
        // receives the extras added below.
        Intent notificationIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);

        if (incidentKey != null)
            notificationIntent.putExtra(context.getString(R.string.incident_key), incidentKey);

        if (twoFaCode != null)
            notificationIntent.putExtra(context.getString(R.string.two_factor_code), twoFaCode);

        if (travelSegmentKey != null)
            notificationIntent.putExtra(context.getString(R.string.travelsegment_key), travelSegmentKey);

        if (chataccessKey != null)
            notificationIntent.putExtra(context.getString(R.string.chataccess_key), chataccessKey);

        if (trackingOnRegionChange)
            notificationIntent.putExtra(context.getString(R.string.tracking_on_region_change_key), true);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is time-based and FLAG_UPDATE_CURRENT is set, so two notifications
        // posted in the same second share one PendingIntent, and the later extras overwrite the
        // earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, generateNotificationId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        // a fixed id replaces an earlier notification of the same kind; otherwise a time-based id is used
        notificationManager.notify(resolveNotificationId ? id : generateNotificationId(), notificationBuilder.build());

        // Opens NotificationActivity at once in a fresh task, passing the text and the launch
        // intent as EXTRA_INTENT so it can forward the user.
        if (isNotificationActivityRegistered(context)) {
            Intent intent = new Intent(context, NotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (text != null)
                intent.putExtra(context.getString(R.string.message_key), text);
            intent.putExtra(Intent.EXTRA_INTENT, notificationIntent);

            context.startActivity(intent);
        }
    }

    /**
     * Uses the same channel and version-dependent layout as above, with the app name as title, but
     * posts nothing; the caller decides how to show the returned notification.
     */
    public static android.app.Notification sendLocalNotificationUpgrade(Context context, String text, boolean withSound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context, notificationManager, withSound);

        NotificationCompat.Builder notificationBuilder;

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    .setContentTitle(text)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(context.getString(R.string.app_name))
                            .bigText(text));
        }

        // Max 0, progress 0 and indeterminate true show a spinner-style bar rather than a
        // percentage.
        notificationBuilder
                .setTicker(context.getString(R.string.app_upgrade))
                .setProgress(0, 0, true);
        notificationBuilder.setLights(Color.RED, 500, 1000);
        if (withSound) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setVibrate(new long[]{1000, 1000});
        }

        // Tapping opens LauncherScreenActivity directly, with no extras.
        Intent notificationIntent = new Intent(context, LauncherScreenActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, generateNotificationId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        return notificationBuilder.build();
    }
}
