/*
 * Hosts the login screens in one fragment container and picks the first screen from the
 * LoginAction intent extra, or from app restrictions and a resource flag when that extra cannot be
 * read. Every step first checks the SDK's missing permissions and shows a disclosure dialog when
 * SMS or phone-state ones remain. Step 3 shows no fragment: it subscribes with a key from the
 * intent, stores account preferences on success, and hands over to RegisterActivity at its
 * phone-number step before finishing. Fragments change screens through onPush, which records
 * history that onBackPressed unwinds, or through onPushNoBackStack, which does not.
 */
package com.mellator.sytalin.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.AppRestrictions;
import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.fragment.LoginEmailPasswordRegFragment;
import com.mellator.sytalin.common.fragment.LoginMultiOptionFragment;
import com.mellator.sytalin.common.fragment.LoginSSOFragment;
import com.mellator.sytalin.common.fragment.ProminentLocationDisclosureFragment;
import com.mellator.sytalin.common.fragment.RootFragment;
import com.mellator.sytalin.common.helpers.ConnectionHandler;
import com.mellator.sytalin.common.interfaces.PushFragmentListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginActivity extends RootActivity implements PushFragmentListener  {

    /**
     * Bound by ButterKnife.bind in onCreate, so it is null before then; loginWithSubscriptionKey
     * shows it while subscribing and hides it again on every outcome.
     */
    @BindView(R.id.login_progress)
    ProgressBar login_progress;
    /**
     * Cached in onCreate; onResume skips its styling while this is still null.
     */
    private Window window = null;

    @Override
    public void onBackPressed() {
        // Pops one screen added through onPush; with an empty back stack the press goes to
        // RootActivity, which asks for confirmation before finishing.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must follow setContentView so that the login_progress view exists to bind.
        ButterKnife.bind(this);

        new ConnectionHandler(LoginActivity.this).execute();

        // change status bar color
        window = getWindow();
        // setStatusBarColor exists from API 21 and the light-status-bar flag from API 23, so older
        // devices get only the colour or no styling at all.
        if(Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
        }
        if(Build.VERSION.SDK_INT >= 23) {
            View decorView = window.getDecorView();
            // A resource value of 1 asks for dark icons: setSystemUiVisibility replaces all UI
            // flags with the light-status-bar flag alone and pairs it with the light colour; any
            // other value clears every flag.
            if(getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                decorView.setSystemUiVisibility(decorView.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
            } else {
                decorView.setSystemUiVisibility(0);
                window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
            }
        }

        try {
            // With no extras, getExtras() returns null and this line throws, so control goes to
            // the fallback; with extras but no LoginAction key, getInt yields 0, which
            // showLoginStep maps to the email/password fragment.
            int loginAction = getIntent().getExtras().getInt("LoginAction");
            showLoginStep(loginAction);
        } catch (Exception exc) {
            AppRestrictions restrictions = AppRestrictions.readRestrictions(this);
            // The default is step 2, email/password. Automatic SSO from the restrictions wins over
            // the SSO-layout flag: restrictions with automatic SSO on give 4 even when the flag is
            // 1.
            int defaultLayout = 2;
            if(restrictions != null && restrictions.getAutomaticSSO()) {
                defaultLayout = 4;
            }
            else if (getResources().getInteger(R.integer.login_use_sso_layout) == 1) {
                defaultLayout = 1;
            }
            showLoginStep(defaultLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onCreate styling on each resume, after RootActivity's onResume has requested
        // the messaging token and notified the SDK.
        if (window != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
            }
            if(Build.VERSION.SDK_INT >= 23) {
                View decorView = window.getDecorView();
                if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                    decorView.setSystemUiVisibility(decorView.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
                } else {
                    decorView.setSystemUiVisibility(0);
                    window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
                }
            }
        }
    }

    private void registerMessagingToken () {
        /***Ask permissions with prominent disclosure fragment only if SMS and phone state is missing
         * */
        String[] missingPermissions = Sytalin.getMissingPermissions(this);
        // Only SMS and phone-state entries among the missing permissions count, so other missing
        // permissions never bring up the dialog.
        String[] SMSpermissions = Utils.getSMSAndPhoneStateFilteredPermissions(missingPermissions);

        if(SMSpermissions.length > 0) {
            ProminentLocationDisclosureFragment fragment = new ProminentLocationDisclosureFragment().newInstance();
            fragment.show(getSupportFragmentManager(), "prominent_location_disclosure");
        }
    }

    private void loginWithSubscriptionKey(String key) {
        // Stays visible until one of the callbacks below hides it.
        login_progress.setVisibility(View.VISIBLE);
        Sytalin.subscribeWithKey(getApplicationContext(), key).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // we should skip email verification of this enterprise user
                Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.account_info_key), true);
                // RegisterActivity reads skip_email_validation_key when it picks a step; while it
                // is true, steps outside 1 to 8 are not sent to email verification.
                Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.skip_email_validation_key), true);
                // Success and failure of the language call end the same way, so once the
                // subscription succeeds the user always moves on to phone registration.
                Utils.setDefaultDynamicContentLanguage(getApplicationContext(), null).done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.skip_email_validation_key), true);
                        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                        // Needed because the activity is started from the application context, not
                        // from this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RegistrationAction", 2); // go directly to phone number registration
                        startActivity(intent);
                        login_progress.setVisibility(View.GONE);
                        finish();
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        // fall back if default language fetch fails
                        Utils.saveBooleanToPref(getApplicationContext(), getString(R.string.skip_email_validation_key), true);
                        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RegistrationAction", 2); // go directly to phone number registration
                        startActivity(intent);
                        login_progress.setVisibility(View.GONE);
                        finish();
                    }
                });
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // Display error and allow to try again
                LoginActivity.this.setSdkErrorDialog(result);
                login_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Maps a step number to the first screen: 1 multi-option, 2 email/password, 3 key subscription
     * with no fragment, 4 SSO, and any other number email/password.
     */
    private void showLoginStep(int step) {

        // Runs before every step, step 3 included.
        registerMessagingToken();

        RootFragment fragment = null;

        switch (step) {

            case 1:
                fragment = new LoginMultiOptionFragment();
                break;
            case 2:
                fragment = new LoginEmailPasswordRegFragment();
                break;
            case 3:
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                // Step 3 needs this extra to be non-null; an empty string shows an
                // invalid-credentials dialog instead of subscribing.
                String subscriptionKey = extras.getString("LoginSubcriptkey");
                if(subscriptionKey.length() >0) {
                    loginWithSubscriptionKey(subscriptionKey);
                } else {
                    setInfoDialog(getString(R.string.err_message_invalid_credentials));
                }
                // Returns without pushing a fragment, so the container stays empty while the
                // subscription runs.
                return;
            case 4:
                fragment = LoginSSOFragment.newInstance();
                break;

            default:
                fragment = new LoginEmailPasswordRegFragment();
                break;
        }

        // First screens go in without history, so back on them reaches the exit dialog instead of
        // an empty container.
        onPushNoBackStack(fragment);

    }

    @Override
    public void onPush(@Nullable String tag, Fragment fragment) {
        // The tag may be null; either way the entry lets onBackPressed pop back to the previous
        // screen.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        // When adding a tag, we are saving a transaction in the backstack
        // so we can pop the fragment manager's history
        transaction.addToBackStack(tag);

        transaction.replace(R.id.content_login, fragment);

        transaction.commit();
    }

    @Override
    public void onPushNoBackStack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Replaces whatever content_login holds and leaves no history entry.
        transaction.replace(R.id.content_login, fragment);
        transaction.commit();
    }
}
