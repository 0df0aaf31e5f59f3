/*
 * Drives the app's Firebase messaging service directly under Robolectric, then checks the
 * Backend's call counts and the shadow notification manager. push builds a data message from
 * alternating keys and values and hands it to a newly created service. notification finds what the
 * app posted by its title, and tap clears the activities the pushes started before replaying a
 * notification's tap intent. The token test writes a token into Firebase's own store through
 * reflection, since the real one comes from the network, and then counts the registration calls
 * the app makes.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mellator.sytalin.common.fragment.AlertFragment;
import com.mellator.sytalin.common.fragment.FeedFragment;
import com.mellator.sytalin.common.fragment.MoreChild2FacAuthFragment;
import com.mellator.sytalin.common.fragment.MoreChildTravelBookingsFragment;
import com.mellator.sytalin.common.services.FirebaseMessage;

import backend.Backend;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: the token the service sends them to, and a message arriving and being opened. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class PushTest {

    /** Firebase delivers a data message to the app's messaging service. */
    static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
        // Arguments pair up as key then value, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last key. For push("alert", "Your code", "twofa",
        // "123456") the loop runs with i = 0 and i = 2 and adds two entries.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // A new service instance is created for every message, and its callback is called directly
        // on the test thread, as Firebase would call it on delivery.
        Robolectric.buildService(FirebaseMessage.class).create().get().onMessageReceived(message.build());
    }

    /** The notification showing this text. */
    static Notification notification(String text) {
        // Only EXTRA_TITLE is compared, and the first match among the posted notifications wins.
        // Callers that use the result throw NullPointerException when no title matches.
        for (Notification shown : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            if (text.equals(shown.extras.getString(Notification.EXTRA_TITLE))) return shown;
        return null;
    }

    @Test
    public void thePushTokenReachesTheServiceOnResumeAndWhenFirebaseRenewsIt() throws Exception {
        Activity app = App.signedIn();
        String receiver = App.receiverKey();
        // Signing in alone sends no token, so the calls counted below come only from the token
        // written next.
        assertEquals(0, Backend.get().calls(receiver, "setAndroidRegistrationId"));
        // Firebase got this device a token from its servers (which can't be had here) and keeps it in its store.
        Context firebase = FirebaseApp.getInstance().getApplicationContext();
        // The field is static, which is why set is later called with a null target.
        Field store = FirebaseMessaging.class.getDeclaredField("store"); // (the one an earlier test's application opened)
        store.setAccessible(true);
        // The Store constructor is looked up by class name and made accessible, because it can't
        // be reached directly from here.
        Constructor<?> open = Class.forName("com.google.firebase.messaging.Store").getDeclaredConstructor(Context.class);
        open.setAccessible(true);
        // The no-backup file is created before the Store is constructed, so it already exists when
        // the new store opens.
        new File(ContextCompat.getNoBackupFilesDir(firebase), "com.google.android.gms.appid-no-backup").createNewFile();
        store.set(null, open.newInstance(firebase));
        // commit writes synchronously, so the token entry is in the preferences before the app
        // resumes and reads it.
        firebase.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|000000000000|*",
                new JSONObject().put("token", "fcm-token-1").put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString()).commit();
        // Resuming the activity is what makes the app read the stored token and send it, so
        // exactly one call is expected.
        App.leaveAndReturn(app);
        App.until(() -> Backend.get().calls(receiver, "setAndroidRegistrationId") == 1);

        // onNewToken is how Firebase reports a renewed token; the app sends it again, which raises
        // the count to 2.
        Robolectric.buildService(FirebaseMessage.class).create().get().onNewToken("fcm-token-2");
        App.until(() -> Backend.get().calls(receiver, "setAndroidRegistrationId") == 2);
    }

    @Test
    public void anAlertPushIsShownAndOpensTheAlert() throws Exception {
        Activity app = App.signedIn();
        App.grantLocation();
        // Background work runs at latitude 59.33, longitude 18.06, after location access was
        // granted on the line before.
        App.runBackgroundWork(59.33, 18.06);
        String receiver = App.receiverKey();
        // The count is taken before the push, so the wait below looks for exactly one more call,
        // caused by the message.
        int bookings = Backend.get().calls(receiver, "getTravelBooking");
        // The alert text becomes the notification's title and the title key becomes its big title,
        // as the next lines check.
        push("title", "New alert", "alert", "Pickpocketing reported nearby", "incidentId", "1001", "sound", "default");
        App.idle(1000);
        Notification shown = notification("Pickpocketing reported nearby");
        assertEquals("New alert", shown.extras.getString(Notification.EXTRA_TITLE_BIG));
        // The SDK refreshes what the message may concern.
        App.until(() -> Backend.get().calls(receiver, "getTravelBooking") == bookings + 1);

        // The message pops up at once; Open leads through the launcher to the alert.
        Activity popup = App.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The activity the push started shows a dialog that carries the alert text.
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("Pickpocketing reported nearby"));
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Open starts the launcher, and follow gives the activity the launcher goes on to open.
        FragmentActivity opened = (FragmentActivity) App.follow(App.start(shadowOf(popup).getNextStartedActivity()));
        // The wait requires the feed with all three of its child fragments before the first
        // child's view is used.
        App.until(() -> App.fragmentIn(opened, R.id.content_mainactivty) instanceof FeedFragment
                && App.fragmentIn(opened, R.id.content_mainactivty).getChildFragmentManager().getFragments().size() == 3);
        Fragment feed = App.fragmentIn(opened, R.id.content_mainactivty);
        // (The list and map fill once the map is ready, which needs Play services; a pull fills the list.)
        App.pullToRefresh(feed.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.swipe_container));
        // The fragment tagged alert appears only after the pull has filled the list.
        App.until(() -> opened.getSupportFragmentManager().findFragmentByTag("alert") != null);
        AlertFragment alert = (AlertFragment) opened.getSupportFragmentManager().findFragmentByTag("alert");
        // The asserted text differs from the pushed alert, so it is what the opened alert page
        // shows for incident 1001, not the message itself.
        assertTrue(App.texts(alert.getView()).contains("Pickpocketing at Stockholm Central."));
    }

    /** The user taps the notification showing this text: the launcher, which passes the message on. */
    static Activity tap(String text) throws Exception {
        // getNextStartedActivity removes each entry it returns, so the empty loop drains the queue
        // of popups the pushes started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // (what the pushes popped up)
        // The intent saved inside the notification's PendingIntent is started as a tap would start
        // it; a missing notification throws NullPointerException here.
        return App.start(shadowOf(notification(text).contentIntent).getSavedIntent());
    }

    @Test
    public void codeBookingAndChatPushesOpenTheirPagesAndAMessageWithoutTextShowsNothing() throws Exception {
        App.signedIn();
        // A twofa value routes the tap to the two-factor code page.
        push("alert", "Your code", "twofa", "123456");
        App.idle(500);
        FragmentActivity opened = (FragmentActivity) App.follow(tap("Your code"));
        App.idle(1000);
        assertTrue(App.fragmentIn(opened, R.id.content_mainactivty) instanceof MoreChild2FacAuthFragment);

        Thread.sleep(1000); // (the tap intents of one second's notifications are one, updated)
        // A travelSegmentKey routes the tap to the travel bookings page.
        push("alert", "Your flight changed", "travelSegmentKey", "seg-1");
        App.idle(500);
        opened = (FragmentActivity) App.follow(tap("Your flight changed"));
        App.idle(1000);
        assertTrue(App.fragmentIn(opened, R.id.content_mainactivty) instanceof MoreChildTravelBookingsFragment);

        Thread.sleep(1000);
        // A chatAccessKey makes the launcher start a further activity instead of showing a page in
        // the main screen.
        push("alert", "New chat message", "chatAccessKey", "chat-ops");
        App.idle(500);
        Activity launcher = tap("New chat message");
        // peek leaves the intent queued, so the next line can take it.
        App.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent chat = shadowOf(launcher).getNextStartedActivity();
        // The action extra must be 7, and the default of 0 would mean it is missing; the chat key
        // is passed on unchanged.
        assertEquals(7, chat.getIntExtra(launcher.getString(R.string.signedin_action), 0));
        assertEquals("chat-ops", chat.getStringExtra(launcher.getString(R.string.chataccess_key)));

        // The count is taken just before the silent push, so only that push could change it.
        int before = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size();
        // An empty alert text must post no notification, even though a title is given.
        push("title", "Silent", "alert", "");
        App.idle(500);
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
    }
}
