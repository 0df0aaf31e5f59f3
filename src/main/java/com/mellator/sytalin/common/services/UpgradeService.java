package com.mellator.sytalin.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellator.sytalin.common.R;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Upgrades the SDK's stored data after an app update, showing the upgrade notification while it
 * runs. The launcher waits for it before it reads the registration.
 */
public class UpgradeService extends Service {

    private static Deferred<Void, Void, Void> ongoing;

    /** The running upgrade, or null when none runs. */
    public static synchronized Promise getOngoingPromise() {
        return ongoing != null ? ongoing.promise() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Deferred<Void, Void, Void> deferred;
        synchronized (UpgradeService.class) {
            if (ongoing != null) {
                return START_NOT_STICKY;
            }
            deferred = ongoing = new DeferredObject<>();
        }
        startForeground(1006, LocalNotification.sendLocalNotificationUpgrade(this, getString(R.string.app_upgrade), false));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The SDK upgrades its stored preferences and files on first access.
                Sytalin.isRegistered(getApplicationContext());
                synchronized (UpgradeService.class) {
                    ongoing = null;
                }
                deferred.resolve(null);
                stopForeground(true);
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
