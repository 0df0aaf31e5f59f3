/*
 * Launch screen that decides where the app goes next. Four steps run in a fixed chain: a
 * one-second splash delay on the first launch in the process, a wait for any ongoing
 * UpgradeService promise, a one-time migration of the legacy "gws_preferences" registry, and then
 * navigation. Each step calls the next one whether it succeeds or fails, so the user always
 * reaches a screen. Navigation picks EulaActivity, LoginActivity, RegisterActivity or
 * SignedInActivity from SDK state and stored preference flags, and passes notification extras on
 * to SignedInActivity.
 */
package com.mellator.sytalin.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.services.UpgradeService;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class LauncherScreenActivity extends RootActivity {

    private final int splashDelayMs = 1000;

    /**
     * Static, so it outlives recreated instances of this activity and resets only when the process
     * restarts.
     */
    private static boolean initialDelayDone = false;

    @BindView(R.id.progressBar_migrate)
    ProgressBar progressBar_migrate;

    /**
     * Sets the layout and binds views first, because progressBar_migrate is used by every later
     * step.
     */
    private void registerMessagingToken() {
        setContentView(R.layout.activity_launcher_screen);
        ButterKnife.bind(this);

        if (!initialDelayDone) {
            // Only the first launch in this process waits for the splash delay.
            initialDelayDone = true;
            // Handler() binds to the looper of the calling thread, which is the main thread when
            // called from onCreate, so the delayed chain runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LauncherScreenActivity.this.waitForUpgradeService();
                }
            }, splashDelayMs);
        } else {
            waitForUpgradeService();
        }
    }

    private void waitForUpgradeService() {
        // Null means no upgrade is in progress, and migration starts at once.
        Promise upgradePromise = UpgradeService.getOngoingPromise();
        DeferredManager dm = new DefaultDeferredManager();
        if (upgradePromise != null) {
            Log.d("LauncherScreenActivity", "Sytalin migrateFromOldRegistry waiting for UpgradeService.");
            progressBar_migrate.setVisibility(View.VISIBLE);
            // The done and fail callbacks both continue to migrateOldRegistry, so a failed upgrade
            // never stops the launch.
            dm.when(new Promise[]{upgradePromise}).then(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults result) {
                    LauncherScreenActivity.this.migrateOldRegistry();
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject rejection) {
                    LauncherScreenActivity.this.migrateOldRegistry();
                }
            });
        } else {
            migrateOldRegistry();
        }
    }

    private void migrateOldRegistry() {
        // Checked before isRegistered on every launch, ahead of the decision whether a migration
        // is needed.
        Sytalin.checkAbortedMigration(getApplicationContext());
        if (!Sytalin.isRegistered(getApplicationContext())) {
            final SharedPreferences oldPrefs = getApplicationContext().getSharedPreferences("gws_preferences", MODE_PRIVATE);
            progressBar_migrate.setVisibility(View.VISIBLE);
            Sytalin.migrateFromOldRegistry(getApplicationContext(), oldPrefs)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            Log.d("LauncherScreenActivity", "Sytalin migrateFromOldRegistry OK now clearing old registry.");
                            // The old file is cleared only after migration succeeds; on failure it
                            // is left as it was, and a later launch that still finds the app
                            // unregistered tries again.
                            oldPrefs.edit().clear().commit();
                            // Setting all three flags to true sends a migrated, subscribed user
                            // through navigateToNextScreen straight to SignedInActivity, skipping
                            // the account, email and phone steps.
                            Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.account_info_key), true);
                            Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.skip_email_validation_key), true);
                            Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.skip_phone_number_key), true);
                            progressBar_migrate.setVisibility(View.INVISIBLE);
                            LauncherScreenActivity.this.navigateToNextScreen();
                        }
                    })
                    .fail(new FailCallback<Sytalin.Error>() {
                        @Override
                        public void onFail(Sytalin.Error error) {
                            Log.d("LauncherScreenActivity", "Sytalin migrateFromOldRegistry failed: " + error.getMessage(getApplicationContext()));
                            progressBar_migrate.setVisibility(View.INVISIBLE);
                            LauncherScreenActivity.this.navigateToNextScreen();
                        }
                    });

        } else {
            progressBar_migrate.setVisibility(View.INVISIBLE);
            navigateToNextScreen();
        }
    }

    /**
     * Navigates the user to the next activity that shall be shown.
     */
    private void navigateToNextScreen()
    {
        // Decision order: unregistered goes to the EULA, registered but unsubscribed goes to
        // Login, and no account_info flag also goes to Login. If email validation is not skipped
        // the user goes to Register with action 1. If the account is validated or the phone step
        // is skipped the user goes to SignedIn; otherwise to Register with action 2.
        Intent intent;
        if (!Sytalin.isRegistered(this)) {
            intent = new Intent(getApplicationContext(), EulaActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (!Sytalin.isSubscribed(this)) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            if (Utils.getBooleanFromPref(getApplicationContext(), getString(R.string.account_info_key))) {
                if (!Utils.getBooleanFromPref(getApplicationContext(), getString(R.string.skip_email_validation_key))) {
                    intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("RegistrationAction", 1);
                } else if (Sytalin.isValidated(this) || Utils.getBooleanFromPref(getApplicationContext(), getString(R.string.skip_phone_number_key))) {
                    intent = new Intent(getApplicationContext(), SignedInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Only the first non-null key is passed on, in this order: incident (action
                    // 3), two-factor code (4), travel segment (6), chat access (7), region-change
                    // tracking (8). If an extras bundle exists but matches none of them, no
                    // signedin_action is set; action 2 is used only when the launch intent has no
                    // extras at all.
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String incidentKey = extras.getString(getString(R.string.incident_key));
                        String twoFactorCodeKey = extras.getString(getString(R.string.two_factor_code));
                        String travelSegmentKey = extras.getString(getString(R.string.travelsegment_key));
                        String chatAccessKey = extras.getString(getString(R.string.chataccess_key));
                        boolean trackingOnRegionChange = extras.getBoolean(getString(R.string.tracking_on_region_change_key));

                        if (incidentKey != null) {
                            intent.putExtra(getString(R.string.incident_key), incidentKey);
                            intent.putExtra(getString(R.string.signedin_action), 3);
                        } else if (twoFactorCodeKey != null) {
                            intent.putExtra(getString(R.string.two_factor_code), twoFactorCodeKey);
                            intent.putExtra(getString(R.string.signedin_action), 4);
                        } else if (travelSegmentKey != null) {
                            intent.putExtra(getString(R.string.travelsegment_key), travelSegmentKey);
                            intent.putExtra(getString(R.string.signedin_action), 6);
                        } else if (chatAccessKey != null) {
                            intent.putExtra(getString(R.string.chataccess_key), chatAccessKey);
                            intent.putExtra(getString(R.string.signedin_action), 7);
                        } else if (trackingOnRegionChange) {
                            intent.putExtra(getString(R.string.tracking_on_region_change_key), trackingOnRegionChange);
                            intent.putExtra(getString(R.string.signedin_action), 8);
                        }
                    } else {
                        intent.putExtra(getString(R.string.signedin_action), 2);
                    }
                } else {
                    intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("RegistrationAction", 2);
                }
            } else {
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // finish() takes the launcher off the back stack, so Back from the next screen does not
        // return here.
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole launch chain starts here; every step after it runs asynchronously.
        registerMessagingToken();
    }
}
