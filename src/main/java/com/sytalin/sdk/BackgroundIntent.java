/*
 * Runs as a queued background job that gets a fresh location and reports phone status to the
 * server, when the device is registered and the last report is not too recent. onHandleWork reads
 * per-job flags from the intent extras and applies emergency and 30-minute throttling. It then
 * refreshes server flags roughly weekly, asks the host app for missing permissions through
 * package-scoped broadcasts, and connects a Play services client. The connection callbacks request
 * a single fused update. If the connection fails, a LocationPollerThread falls back to
 * LocationManager, trying GPS and then network. Each accepted fix flows into handleLocation, which
 * detects country or subdivision changes and sends the status report whose success time drives the
 * throttle.
 */
package com.sytalin.sdk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundIntent extends JobIntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final static String logTag = BackgroundIntent.class.getSimpleName();

    /**
     * Built once per service instance, on first use in onHandleWork, and reused on later connects.
     */
    private GoogleApiClient apiClient = null;
    /**
     * Last fused fix that was acted on; onLocationChanged compares each new fix against it to drop
     * repeats.
     */
    private Location lastLocation = null;

    /**
     * Per-job flags, overwritten at the start of every onHandleWork and read later by the
     * asynchronous location callbacks, so a callback uses whatever values the latest job set.
     */
    private boolean forceSendAllInfo = false;
    private boolean hardRefresh = false;
    private boolean skipReportToServer = false;

    /**
     * Static, so shared across service instances and poller threads. previousLocation is the
     * reference point for the speed check and only moves when a poller completes three samples;
     * bestLocation holds the most recent accepted legacy sample.
     */
    private static Location previousLocation;
    private static Location bestLocation;
    private LocationManager locationManager = null;

    /**
     * Compares the reverse-geocoded country and subdivision codes of the location with the stored
     * ones, then sends the phone status report unless skipReportToServer is set. A null location
     * skips the border check and only reports, as onHandleWork does when location is off or not
     * permitted.
     */
    private void handleLocation(final Location location, boolean locationChanged,
                                boolean forceSendAllInfo,
                                boolean skipReportToServer) {

        if (location != null) {
            ReverseGeoCoderWrapper.ISO3166 iso3166 = ReverseGeoCoderWrapper.getISO3166AtLocation(
                    this,
                    location.getLatitude(),
                    location.getLongitude()
            );

            // check boarder crossing
            String iso3166_1Oldstring = Preferences.getIso3166Country(this);
            String iso3166_2Oldstring = Preferences.getIso3166Region(this);
            boolean boarderCrossing1 = false;
            boolean boarderCrossing2 = false;

            // An empty stored code means nothing was recorded yet, so the current code is saved
            // without counting as a crossing; e.g. stored "" and current "FR" just saves "FR".
            if (iso3166_1Oldstring.equals("")) {
                Preferences.setIso3166Country(this, iso3166.getIso3166_1());
            } else if (!iso3166_1Oldstring.equals(iso3166.getIso3166_1())) {
                boarderCrossing1 = true;
            }

            if (iso3166_2Oldstring.equals("")) {
                Preferences.setIso3166Region(this, iso3166.getIso3166_2());
            } else if (!iso3166_2Oldstring.equals(iso3166.getIso3166_2())) {
                boarderCrossing2 = true;
            }

            // Example: stored country DE and current FR set boarderCrossing1; the same country
            // with a different subdivision sets only boarderCrossing2 and sends no region
            // broadcast. Both codes are rewritten in either case.
            if (boarderCrossing1 || boarderCrossing2) {
                Preferences.setIso3166Country(this, iso3166.getIso3166_1());
                Preferences.setIso3166Region(this, iso3166.getIso3166_2());

                Log.d(logTag, "Boarder Crossing detected to: " + iso3166.toString());

                // A country change takes precedence over a subdivision change when the wake-up
                // reason is chosen.
                Preferences.setWakeupReason(this, boarderCrossing1 ? "NEW REGION" : "NEW SUBREGION");

                if(boarderCrossing1) {
                    // Read now, before the asynchronous region lookup, so the broadcast carries
                    // the setting as it was at the crossing.
                    final Boolean trackingOnRegionChange = Preferences.isTrackingOnRegionChange(this);

                    Sytalin.getCurrentRegion(this).done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String region) {
                            if(region != null) {
                                Intent regionIntent = new Intent("com.sytalin.sdk.NEW_REGION");
                                regionIntent.putExtra("region", region);
                                regionIntent.putExtra("trackingOnRegionChange", trackingOnRegionChange);
                                // setPackage limits the broadcast to receivers in the host app's
                                // own package.
                                regionIntent.setPackage(getApplicationContext().getPackageName());
                                sendBroadcast(regionIntent);
                            }
                        }
                    });
                }
            }
        }

        // The report runs whether or not a location was given; locationChanged and
        // forceSendAllInfo are passed through to the server call.
        if (!skipReportToServer) {
            Server.updatePhoneStatus(this, locationChanged, forceSendAllInfo)
                    .done(new DoneCallback<Server.ReceiverStatus>() {
                        @Override
                        public void onDone(Server.ReceiverStatus receiverStatus) {
                            if (receiverStatus != null) {
                                // A deleted status makes the host app re-register through the
                                // REGISTER broadcast; otherwise a settings change triggers a full
                                // settings fetch whose failure is only logged.
                                if (receiverStatus.getDeleted()) {
                                    Intent registerIntent = new Intent("com.sytalin.sdk.REGISTER");
                                    registerIntent.setPackage(getApplicationContext().getPackageName());
                                    sendBroadcast(registerIntent);
                                } else if (receiverStatus.getSettingsChanged()) {
                                    Server.fetchAllSettings(BackgroundIntent.this)
                                            .done(new DoneCallback<Void>() {
                                                @Override
                                                public void onDone(Void v) {
                                                }
                                            })
                                            .fail(new FailCallback<Server.NetworkException>() {
                                                @Override
                                                public void onFail(Server.NetworkException e) {
                                                    Log.e(logTag, "Failed to get all settings: " + e.getMessage());
                                                }
                                            });
                                }

                                // Stored on any non-null reply, deleted included; onHandleWork
                                // skips work for 30 minutes after this time unless an emergency
                                // count is pending.
                                Preferences.setBackgroundIntentTime(BackgroundIntent.this, new Date().getTime());
                            }
                        }
                    }).fail(new FailCallback<Server.NetworkException>() {
                @Override
                public void onFail(Server.NetworkException e) {
                    // The success time is not updated on failure, so the next job is not throttled
                    // and tries again.
                    Log.e(logTag, "Failed to set status: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Starts a settings check for the request and registers the request with the fused provider
     * straight away. The registration does not wait for the check's result; fixes arrive in
     * onLocationChanged.
     */
    private void requestLocationUpdates(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull final LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // When device settings cannot satisfy a balanced-power request, a second
                    // high-accuracy single update that expires after 45 seconds is registered as
                    // well. The priority test stops the recursion: the retry is high accuracy, so
                    // a second RESOLUTION_REQUIRED does nothing.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                            Log.d(logTag, "Trying PRIORITY_HIGH_ACCURACY");

                            LocationRequest request = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(30000)
                                    .setFastestInterval(30000)
                                    .setNumUpdates(1)
                                    .setExpirationDuration(45000);

                            requestLocationUpdates(request);
                        }
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    default:
                        Log.d(logTag, "Unhandled status code" + status.getStatusCode() + " " + status.getStatusMessage());
                }
            }
        });

        // A SecurityException from a missing permission is logged and swallowed, leaving this
        // request unregistered.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient,
                    locationRequest,
                    this
            );
        } catch (SecurityException e) {
            Log.d(logTag, "No permission to request location updates");
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Acquires the shared reference-counted wake lock before starting the poller; the poller's
     * finishPolling releases it and stops the service once it is no longer held.
     */
    private void startLegacyLocation(BackgroundIntent owner) {
        Log.d(logTag, "Start Legacy Location");

        getWakeLock().acquire();
        PowerManager.WakeLock wakeLock = getWakeLock();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationPollerThread locationPoller = new LocationPollerThread(wakeLock, locationManager, owner);
        locationPoller.start();
    }

    /**
     * Fallback poller used when Play services cannot connect. It tries each entry of providers in
     * order, with the matching timeouts entry, and collects fresh fixes through locationListener.
     * It quits when three samples arrive or the last provider times out or is disabled, and run's
     * finally then cleans up.
     */
    private class LocationPollerThread extends HandlerThread {

        /**
         * Recreated on every provider attempt, so the three-sample count starts over for each
         * provider.
         */
        private ArrayList<Location> samples;
        private Handler handler = new Handler();
        private PowerManager.WakeLock wakeLock = null;
        private BackgroundIntent owner;

        private int providerIndex = 0;
        private LocationManager locationManager;

        /**
         * providers and timeouts are parallel arrays indexed by providerIndex and must keep the
         * same length, since prepareNextProvider stops at the last index of timeouts.
         */
        String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        int[] timeouts = { 90000, 90000 };

        LocationPollerThread(PowerManager.WakeLock wakeLock, LocationManager locationManager, BackgroundIntent owner) {
            super("PollerThread");
            this.wakeLock = wakeLock;
            this.locationManager = locationManager;
            this.owner = owner;
            Log.d(logTag, " PollerThread()");
        }

        private void prepareNextProvider() {
            Log.d(logTag, "prepareNextProvider");
            // Example: a GPS timeout at index 0 moves on to network at index 1; a timeout at index
            // 1 quits the looper, which ends run and triggers finishPolling.
            if (providerIndex == timeouts.length -1) {
                Log.d(logTag, " - prepareNextProvider end");
                quit();
            } else {
                providerIndex += 1;
                tryNextProvider();
            }
        }

        /**
         * Posted once per provider. Firing means the provider gave no three fresh samples in time,
         * so its listener is removed before the next one is tried.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, " timeoutHandler");
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException e) {
                    Log.e(logTag, "LocationManager removeUpdates - PERMISSION_NOT_GRANTED");
                }
                prepareNextProvider();
            }
        };

        private android.location.LocationListener locationListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes more than five minutes (300,000 ms) older than now are ignored, so cached
                // positions don't count as samples.
                if (location.getTime() < System.currentTimeMillis() - (1000 * 60 * 5)) {
                    // Skip this position, since it is probably outdated.
                    Log.d(logTag, " - position too old skipping update.");
                    return;
                }
                // calculate the speed between the previous location and this one
                long speed = 0;
                // Check that we have a previous location
                if (previousLocation != null) {
                    Log.d(logTag, " - previousLocation:" + previousLocation);
                    long dist = Math.round(location.distanceTo(previousLocation));
                    // Example: 5,000 m between fixes taken 20 s apart gives 250 m/s, which passes;
                    // 1,000 m in 2 s gives 500 and is dropped by the 400 limit. When the times are
                    // equal or go backwards, seconds is not positive and speed stays 0.
                    long seconds = Math.round((location.getTime() - previousLocation.getTime()) / 1000);
                    if (seconds > 0) {
                        speed = Math.round(dist / seconds);
                    }
                }

                if (speed > 400) {
                    Log.d(logTag, " - Travelling too fast!");
                    return;
                }

                Log.d(logTag, " - Speed:" + speed);
                // Every accepted fix becomes bestLocation, even before three samples exist, and
                // later seeds the accuracy comparison in deliverBestLocation.
                bestLocation = location;
                samples.add(location);
                if (samples.size() < 3) {
                    return;
                }
                Log.d(logTag, " - Location sample done!");

                // We got enough samples now
                handler.removeCallbacks(timeoutRunnable);
                // Only a completed sample set moves previousLocation, so the speed check compares
                // against the last delivered fix and not against each sample.
                previousLocation = location;
                deliverBestLocation();
                // Ending the looper ends run, whose finally removes the listener and releases the
                // wake lock.
                quit();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d(logTag, " onStatusChanged:"+s+" status:"+i);
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.d(logTag, " onProviderEnabled:"+s);
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d(logTag, " onProviderDisabled:"+s);
                // A disabled provider cancels its pending timeout and moves on at once instead of
                // waiting it out.
                handler.removeCallbacks(timeoutRunnable);
                prepareNextProvider();
            }
        };

        /**
         * The timeout is posted before the enabled check, so a provider that is off or lacks
         * permission still costs its full 90 seconds before the next one is tried.
         */
        private void tryNextProvider() {
            samples = new ArrayList<>();
            Log.d(logTag, " - tryNextProvider providerIndex:"+providerIndex+" timeout:"+timeouts[providerIndex]+" provider:"+providers[providerIndex]);
            handler.postDelayed(timeoutRunnable, timeouts[providerIndex]);


            if (locationManager.isProviderEnabled(providers[providerIndex])) {

                try {
                    // Zero minimum time and zero minimum distance ask for every update the
                    // provider produces.
                    locationManager.requestLocationUpdates(providers[providerIndex], 0, 0, locationListener);
                } catch (SecurityException e) {
                    Log.e(logTag, "LocationManager requestLocationUpdates - PERMISSION_NOT_GRANTED");
                }
            } else {
                Log.e(logTag, " -tryNextProvider provider not enabled");
            }

        }

        /**
         * Picks the sample with the smallest accuracy radius, starting from bestLocation, which is
         * the latest sample. Example: samples with accuracies 30, 12 and 20 start at 20 and end on
         * the 12 m fix. The chosen fix is stored with the current time and passed to
         * handleLocation as a changed location.
         */
        private void deliverBestLocation() {
            float bestAccuracy = 0;
            if (bestLocation != null) {
                bestAccuracy = bestLocation.getAccuracy();
            }
            for (Location location : samples) {
                Log.d(logTag, " - SampleLocation: " + location);
                if (location.getAccuracy() < bestAccuracy) {
                    bestLocation = location;
                    bestAccuracy = location.getAccuracy();
                    Log.d(logTag, " - Changing current location to accuracy:" + bestAccuracy);
                }
            }
            if (bestLocation != null) {
                Preferences.setLocation(owner, bestLocation);
                Preferences.setLocationTimeStamp(owner, System.currentTimeMillis());

                Log.d(logTag,
                        "LocationListener onLocationChanged - Location:" + bestLocation + " Provider: " + bestLocation.getProvider());

                handleLocation(bestLocation, true, forceSendAllInfo, skipReportToServer);
            }
        }

        protected void startPolling() {
            Log.d(logTag, " onPreExecute");
            tryNextProvider();
        }

        /**
         * Removes the listener, releases one hold of the shared wake lock and stops the service
         * only when no other hold remains. The isHeld guard means a repeated call does not release
         * a lock that is no longer held.
         */
        protected void finishPolling() {
            Log.d(logTag, " onPostExecute");
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Log.e(logTag, "LocationManager removeUpdates - PERMISSION_NOT_GRANTED");
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (!wakeLock.isHeld()) {
                stopService();
            }
        }

        protected void stopService() {
            Log.d(logTag, " onUnlocked");
            stopSelf();
            Log.d(logTag, " stopself done");
        }

        @Override
        protected void onLooperPrepared() {
            // Runs on the poller thread once its looper exists. A failure while starting cleans up
            // and is rethrown.
            Log.d(logTag, " onLooperPrepared");
            try {
                startPolling();
            } catch (RuntimeException e) {
                Log.e(logTag, "PollerThread Exception onLooperPrepared()");
                finishPolling();
                throw e;
            }
        }

        @Override
        public void run() {
            // super.run() blocks in the looper until quit(), and the finally then cleans up on
            // every exit path.
            Log.d(logTag, " run()");
            try {
                super.run();
            } finally {
                finishPolling();
            }
        }
    }

    /**
     * Queues work under the fixed job id 1000; JobIntentService expects the same id for every
     * enqueue of one service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackgroundIntent.class, 1000, work);
    }

    // Check if the system has location services switched on
    // It may be off even if the service is installed
    private boolean isLocationServicesEnabled() {
        // When location is off, the host app is told through a package-scoped
        // CHECK_LOCATION_SERVICES broadcast and false is returned.
        if(!SytalinUtilities.isLocationEnabled(this)) {
            Intent getLocationIntent = new Intent("com.sytalin.sdk.CHECK_LOCATION_SERVICES");
            getLocationIntent.setPackage(getApplicationContext().getPackageName());
            sendBroadcast(getLocationIntent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static and created lazily, so every service instance and poller shares one lock; the
     * synchronized getter guards its creation.
     */
    private volatile static PowerManager.WakeLock wakeLock;

    synchronized private PowerManager.WakeLock getWakeLock()
    {
        if (wakeLock == null) {
            // lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            // Reference counted: each acquire needs its own release, and isHeld stays true until
            // the count is back to zero.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    /**
     * Main job entry. It runs only for a registered device and holds its own partial wake lock,
     * separate from the shared one, for the synchronous part; location results arrive later
     * through the client callbacks.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!Sytalin.isRegistered(this)) {
            return;
        }

        try {
            // Null extras throw here and the catch leaves the flag false. A missing key reads as 0
            // and clears the flag.
            forceSendAllInfo = intent.getExtras().getInt("forceSendAllInfo") == 1;
        } catch (Exception e) {
            forceSendAllInfo = false;
        }

        try {
            hardRefresh = intent.getExtras().getInt("hardRefresh") == 1;
        } catch (Exception e) {
            hardRefresh = false;
        }

        try {
            skipReportToServer = intent.getExtras().getInt("skipReportToServer") == 1;
        } catch (Exception e) {
            skipReportToServer = false;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A fresh lock for this job, released before returning, so callbacks started here run
        // after it is gone.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        wl.acquire();

        int extendedEmergencyCount = Preferences.getEmergencyStatusCount(this, 0);

        Date now = new Date();
        // Milliseconds since the last successful status report stored by handleLocation; the
        // 30-minute limit is 1,800,000 ms.
        long timeSinceLastPing = (now.getTime() - Preferences.getBackgroundIntentTime(this));
        // Example: a stored count of 3 is saved as 2 and an alarm fires AlarmReceiver 60 s from
        // now. Emergency mode bypasses the 30-minute throttle, so each one-minute ping does a full
        // update until the count reaches 0.
        if (extendedEmergencyCount > 0) {
            Preferences.setEmergencyStatusCount(this, extendedEmergencyCount - 1);
            // Schedule the next ping in one minute
            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            // The same request code and intent yield the same PendingIntent, so each schedule
            // replaces any pending alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            manager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60000,
                pendingIntent
            );
        } else if (timeSinceLastPing < 1000*60*30) {
            // Updated within the last 30 minutes, no need to ping the API
            wl.release();
            return;
        }

        boolean isLocationEnabled = isLocationServicesEnabled();

        long currentTime = new Date().getTime();
        // getWeeklySettings holds the time of the last completed weekly refresh.
        long timeSince = currentTime - Preferences.getWeeklySettings(this);

        // re-read all settings and flags every 7th day
        long diffInDays = TimeUnit.MILLISECONDS.toDays(timeSince);
        // toDays truncates, so 7 days 23 hours still reads 7 and the refresh starts once 8 whole
        // days have passed. The timestamp is written only when all fetches succeed, so a failed
        // refresh is retried on the next job.
        if(diffInDays > 7) {
            DeferredManager dm = new DefaultDeferredManager();

            // One slot for flags, plus regions and languages for subscribed devices.
            Promise promises[] = new Promise[Sytalin.isSubscribed(this) ? 3 : 1];

            promises[0] = Server.fetchAllFlags(this)
                .done(new DoneCallback<JSONObject>() {
                    public void onDone(JSONObject res) {
                        // all flags fetched, weekly timer is updated by multiple done listener
                    }
                });

            if(Sytalin.isSubscribed(this)) {
                promises[1] = Server.fetchAvailableRegions(this, "en")
                    .done(new DoneCallback<JSONArray>() {
                        public void onDone(JSONArray res) {
                            // available regions fetched, weekly timer is updated by multiple done listener
                        }
                    });

                promises[2] = Server.fetchAvailableLanguages(this)
                    .done(new DoneCallback<JSONArray>() {
                        public void onDone(JSONArray res) {
                            // available languages fetched, weekly timer is updated by multiple done listener
                        }
                    });
            }

            dm.when(promises).then(new DoneCallback<MultipleResults>() {
                public void onDone(MultipleResults res) {
                    Log.d(logTag, "Weekly update completed");
                    Preferences.setWeeklySettings(
                            BackgroundIntent.this,
                            new Date().getTime()
                    );
                }
            });
        }

        Boolean locationPermissionNotMissing = SytalinUtilities.hasPermissions(this, new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
        });

        // Missing fine location: ask the host app for it, plus background location on Android 10
        // (Q) and later, and skip location for this job.
        if(!locationPermissionNotMissing) {
            // Request permission for fine location
            Intent permissionIntent = new Intent("com.sytalin.sdk.REQUEST_PERMISSIONS");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionIntent.putExtra("permissions", new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                });
            } else {
                permissionIntent.putExtra("permissions", new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
                });
            }

            permissionIntent.setPackage(getApplicationContext().getPackageName());
            sendBroadcast(permissionIntent);

            locationPermissionNotMissing = false;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Boolean backgroundLocationPermissionPresent = SytalinUtilities.hasPermissions(this, new String[] {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            });

            // Fine location is present but background location is missing on Q and later. The
            // request is sent, but the job still goes ahead with location because
            // locationPermissionNotMissing stays true.
            if(!backgroundLocationPermissionPresent) {
                // Request permission for background location
                Intent permissionIntent = new Intent("com.sytalin.sdk.REQUEST_PERMISSIONS");
                permissionIntent.putExtra("permissions", new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                });
                permissionIntent.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(permissionIntent);
            }
        }

        // connect() returns at once; onConnected or onConnectionFailed continue the work after
        // this method has released its wake lock.
        if (isLocationEnabled && locationPermissionNotMissing) {
            if (apiClient == null) {
                apiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }

            apiClient.connect();
        } else {
            Log.e(logTag, "Location Service is off or No permission to access ACCESS_FINE_LOCATION");
            // Without location the status is still reported, with locationChanged false and no
            // border check.
            handleLocation(null, false, forceSendAllInfo, skipReportToServer);
        }

        wl.release();
    }

    /**
     * Builds a single-update request: hardRefresh asks for high accuracy and expires after 45 s;
     * otherwise balanced power accuracy is used and expires after 120 s.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest locationRequest = null;
        long expLocationMilis = 120000;
        if (hardRefresh) {
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)
                    .setFastestInterval(30000)
                    .setNumUpdates(1);

            expLocationMilis = 45000;
        } else {
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(60 * 1000)
                    .setFastestInterval(60 * 1000)
                    .setNumUpdates(1);

            expLocationMilis = 120000;
        }

        requestLocationUpdates(locationRequest.setExpirationDuration(expLocationMilis));
    }

    /**
     * Records the error code as JSON in preferences, then falls back to LocationManager polling.
     * Code 2 also stores the Play services version this library was built against, as the key name
     * shows. If building the JSON fails, the fallback is skipped.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        JSONObject error = new JSONObject();
        try {
            error.put("googleApiClient Connection Error", connectionResult.getErrorCode());
            if (connectionResult.getErrorCode() == 2) {
                error.put("Google Play Service Version Required", GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            }

            Preferences.setPhoneStatusError(this, error.toString());
        } catch (JSONException e) {
            // It's really unlikely we will err here.
            return;
        }

        startLegacyLocation(this);
    }

    /**
     * Reconnects at once; the client keeps its callbacks, so onConnected issues a new request when
     * the connection returns.
     */
    @Override
    public void onConnectionSuspended(int reason) {
        Log.d(logTag, "Connection suspended");
        apiClient.connect();
    }

    /**
     * Handles fused-provider fixes. A fix equal to lastLocation in latitude, longitude, accuracy
     * and altitude is dropped; any other fix is stored with the current time and passed to
     * handleLocation as a changed location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation == null ||
                // Sometimes new Location is returned with same lat, lng and so on.
                // To avoid multiple unnecessary requests to server we filter them out here.
                lastLocation.getLatitude() != location.getLatitude()
                || lastLocation.getLongitude() != location.getLongitude()
                || lastLocation.getAccuracy() != location.getAccuracy()
                || lastLocation.getAltitude() != location.getAltitude()) {

            lastLocation = location;

            Preferences.setLocation(this, location);
            Preferences.setLocationTimeStamp(this, System.currentTimeMillis());
            Log.d(logTag, "onLocationChanged - Location: " + location + " Provider: " + location.getProvider());
            handleLocation(location, true, forceSendAllInfo, skipReportToServer);
        }
    }
}
