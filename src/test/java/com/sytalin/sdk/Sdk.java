package com.sytalin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Date;

import backend.Backend;

import org.jdeferred.Promise;

/** Test helpers: settles a promise under Robolectric, and clears the SDK's static caches. */
public final class Sdk {
    private Sdk() {}

    /** The promise's resolved value or rejection, waiting up to 20 s while the main looper runs. */
    public static Object settle(Promise<?, ?, ?> promise) throws Exception {
        final Object[] result = new Object[1];
        promise.always((state, resolved, rejected) -> result[0] = state == Promise.State.RESOLVED ? resolved : rejected);
        long end = System.currentTimeMillis() + 20000;
        while (promise.isPending() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (promise.isPending()) throw new AssertionError("promise still pending");
        return result[0];
    }

    /** The error code of a rejected promise. */
    public static Sytalin.Error.Code errorOf(Promise<?, ?, ?> promise) throws Exception {
        Object result = settle(promise);
        if (!(result instanceof Sytalin.Error)) throw new AssertionError("resolved with " + result);
        return ((Sytalin.Error) result).getCode();
    }

    /**
     * Forgets the preferences and files the SDK kept from an earlier test's application, and gives
     * the device the battery state a real one always broadcasts.
     */
    public static void reset(Context context) throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        for (String name : new String[] {"Preferences.prefs", "SytalinUtilities.sytalinDirectory", "SytalinUtilities.flagCache", "SourceCreator.cache",
                "IncidentFeedback.feedbackDatabase"}) {
            String[] parts = name.split("\\.");
            Field field = Class.forName("com.sytalin.sdk." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        CustomThreatType.clearIconCache();
    }

    /**
     * Has the backend stand-in make a receiver for this device and stores it the way
     * Server.registerReceiver stores a registration reply: a device that registered earlier.
     */
    public static Backend.Registration registerAsEarlier(Context context) {
        Preferences.setDeviceIdTime(context, new Date().getTime());
        Backend.Registration registration = Backend.get().createReceiver(Preferences.getDeviceId(context));
        Preferences.setRegistered(context, true);
        Preferences.setReceiverKey(context, registration.receiverKey);
        Preferences.setRegistrationId(context, registration.uuid);
        Preferences.setApiPassword(context, registration.apiPassword);
        Preferences.setSmsPassword(context, registration.smsPassword);
        Preferences.setPasswordHashSeed(context, registration.passwordHashSeed);
        Preferences.setPassword(context, SytalinUtilities.computeDeviceHash(context));
        return registration;
    }

    private static int subscriptions = 0;

    /** A subscription the stand-in has never seen, added as a customer buying one. */
    public static Backend.Subscription newSubscription() throws Exception {
        return Backend.get().addSubscription("SUB-" + System.nanoTime() + "-" + ++subscriptions);
    }
}
