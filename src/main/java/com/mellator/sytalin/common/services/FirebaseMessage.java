/*
 * Handles Firebase Cloud Messaging traffic. A data payload carrying a non-empty alert becomes a
 * local notification whose launch intent holds the incident, two-factor, travel-segment and chat
 * keys. Each message, whether or not it produced a notification, is then forwarded to the Sytalin
 * SDK, and a refreshed push token is passed to the SDK as well.
 */
package com.mellator.sytalin.common.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytalin.sdk.Sytalin;

public class FirebaseMessage extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read here; a message with no data skips straight to forwarding.
        if (remoteMessage.getData().size() > 0) {
            String alert = remoteMessage.getData().get("alert");
            String title = remoteMessage.getData().get("title");
            String incidentKey = remoteMessage.getData().get("incidentId");
            String twoFactorCode = remoteMessage.getData().get("twofa");
            String travelSegmentKey = remoteMessage.getData().get("travelSegmentKey");
            String sound = remoteMessage.getData().get("sound");
            String chatAccessKey = remoteMessage.getData().get("chatAccessKey");

            // Empty strings become null so LocalNotification falls back to the app name and leaves
            // out the matching extras.
            if (alert != null && alert.length() == 0)
                alert = null;

            if (title != null && title.length() == 0)
                title = null;

            if (incidentKey != null && incidentKey.length() == 0)
                incidentKey = null;

            // For the two-factor, travel-segment and chat keys, "0" also counts as absent, while
            // an incident id of "0" is kept.
            if (twoFactorCode != null && (twoFactorCode.length() == 0 || twoFactorCode.equals("0")))
                twoFactorCode = null;

            if (travelSegmentKey != null && (travelSegmentKey.length() == 0 || travelSegmentKey.equals("0")))
                travelSegmentKey = null;

            boolean withSound = false;
            // Only the exact value "default" turns on sound and vibration; any other value, or
            // none, stays silent.
            if (sound != null && sound.length() != 0 && sound.equals("default"))
                withSound = true;

            if (chatAccessKey != null && (chatAccessKey.length() == 0 || chatAccessKey.equals("0")))
                chatAccessKey = null;

            // Without an alert no notification is posted, even when other keys are present. The id
            // -1 is ignored because resolveNotificationId is false, so a time-based id is used.
            if (alert != null)
                LocalNotification.sendLocalNotificationDefaultTitle(getApplicationContext(),
                        -1,
                        title,
                        alert,
                        incidentKey,
                        twoFactorCode,
                        travelSegmentKey,
                        chatAccessKey,
                        false, // trackingOnRegionChange
                        false, // resolveNotificationId
                        withSound);
        }

        // Runs for every message so the SDK can handle its own payloads.
        Sytalin.forwardRemoteMessage(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onNewToken(String pushToken) {
        super.onNewToken(pushToken);

        Sytalin.setMessagingToken(getApplicationContext(), pushToken);
    }
}
