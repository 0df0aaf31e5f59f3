/*
 * Hosts the registration and account-update screens in one fragment container and picks the first
 * screen from the RegistrationAction intent extra, falling back to the registration form when the
 * intent has no extras. Two flags record whether a phone-number update or a device-only phone
 * registration has started, and onBackPressed uses them to decide where an empty back stack leads:
 * to LoginActivity, to SignedInActivity, or nowhere. The email-validation preference, which
 * LoginActivity sets for key subscriptions, decides whether unlisted steps show email
 * verification. Screens change through onPush, which keeps history, or onPushNoBackStack, which
 * does not.
 */
package com.mellator.sytalin.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.fragment.ForgotPasswordFragment;
import com.mellator.sytalin.common.fragment.RegisterFormFragment;
import com.mellator.sytalin.common.fragment.RegisterPhoneFragment;
import com.mellator.sytalin.common.fragment.VerifyEmailFragment;
import com.mellator.sytalin.common.helpers.ConnectionHandler;
import com.mellator.sytalin.common.interfaces.PushFragmentListener;
import com.mellator.sytalin.common.utils.Utils;

public class RegisterActivity extends RootActivity implements PushFragmentListener  {

    private Window window = null;
    /**
     * Set by steps 5 and 8; once true, back on an empty stack opens SignedInActivity instead of
     * LoginActivity.
     */
    private Boolean phoneUpdateStarted = false;
    /**
     * Set by step 9; when it is the only flag set, back on an empty stack just calls popBackStack.
     */
    private Boolean phoneRegistrationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        new ConnectionHandler(this).execute();

        // change status bar color
        window = getWindow();
        // Same status-bar styling as in LoginActivity, applied again in onResume.
        if(Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
        }
        if(Build.VERSION.SDK_INT >= 23) {
            View decorView = window.getDecorView();
            if(getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                decorView.setSystemUiVisibility(decorView.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
            } else {
                decorView.setSystemUiVisibility(0);
                window.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
            }
        }

        try {
            // Missing extras make getExtras() null and throw, which leads to the fallback form;
            // extras without this key give 0, which showRegistrationStep sends through the
            // email-validation check.
            int loginAction = getIntent().getExtras().getInt("RegistrationAction");
            showRegistrationStep(loginAction);
        } catch (Exception exc) {
            onPushNoBackStack(new RegisterFormFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // When neither flow has started, reopens LoginActivity, clears the activities above it
            // and keeps it out of history, then finishes.
            if (phoneUpdateStarted == false && phoneRegistrationStarted == false) {
                Intent LoginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
                LoginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); // don't keep the LoginActivity on the history stack
                LoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(LoginActivityIntent);
                finish(); // finish this activity
            }
            else if(phoneUpdateStarted){
                // A phone update takes precedence when both flags are set, returning to
                // SignedInActivity with signedin_action set to 1.
                Intent signedInactivityIntent = new Intent(getApplicationContext(), SignedInActivity.class);
                signedInactivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                signedInactivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                signedInactivityIntent.putExtra(getString(R.string.signedin_action), 1);
                startActivity(signedInactivityIntent);
                finish(); // finish this activity
            }
            else {
                // Only phone registration has started: there is nothing to pop, so the activity
                // stays open.
                getSupportFragmentManager().popBackStack();
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Checks run in order and the first match wins. The email-validation check comes before step
     * 9, so while skip_email_validation_key is false any step outside 1 to 8 shows
     * VerifyEmailFragment. For example, step 9 with the preference false gives email verification
     * and with it true gives the device-only phone screen, while step 0 with it true gives the
     * registration form.
     */
    private void showRegistrationStep(int step) {
        if(step == 1) {
            onPushNoBackStack(new VerifyEmailFragment());
        }
        else if(step == 2) {
            onPushNoBackStack(new RegisterPhoneFragment());
        }
        // Registration step to update all user information
        else if(step == 4) {
            RegisterFormFragment fragment = new RegisterFormFragment();
            Bundle data = new Bundle();
            // Passes the userdetails string from the launching intent on unchanged; step 4 needs
            // the intent to carry extras.
            data.putString(getString(R.string.userdetails_key),getIntent().getExtras().getString(getString(R.string.userdetails_key)));
            fragment.setArguments(data);
            onPushNoBackStack(fragment);
        }
        else if(step == 5) {
            RegisterPhoneFragment fragment = new RegisterPhoneFragment();
            Bundle data = new Bundle();
            // Steps 5 and 8 differ only in the device-only flag: step 5 updates the number with it
            // false, step 8 with it true.
            data.putBoolean(getString(R.string.phonenbr_update_key), true);
            data.putBoolean(getString(R.string.phonenbr_update_device_only_key), false);
            fragment.setArguments(data);

            onPushNoBackStack(fragment);
            // Set after the push so that back navigation returns to the signed-in screen.
            phoneUpdateStarted = true;
        }
        else if(step == 8) {
            RegisterPhoneFragment fragment = new RegisterPhoneFragment();
            Bundle data = new Bundle();
            data.putBoolean(getString(R.string.phonenbr_update_key), true);
            data.putBoolean(getString(R.string.phonenbr_update_device_only_key), true);

            fragment.setArguments(data);
            onPushNoBackStack(fragment);
            phoneUpdateStarted = true;
        }
        else if(step == 3 || step == 6) {
            // Steps 3 and 6 both open a blank registration form, the same as the no-extras
            // fallback.
            onPushNoBackStack(new RegisterFormFragment());
        }
        else if (step == 7) {
            onPushNoBackStack(new ForgotPasswordFragment());
        }
        else if(!Utils.getBooleanFromPref(getApplicationContext(), getString(R.string.skip_email_validation_key))) {
            onPushNoBackStack(new VerifyEmailFragment());
        }
        // Register phone number for device only
        else if(step == 9) {
            RegisterPhoneFragment fragment = new RegisterPhoneFragment();
            Bundle data = new Bundle();
            // Step 9 registers a number for this device only and does not count as an update.
            data.putBoolean(getString(R.string.phonenbr_update_key), false);
            data.putBoolean(getString(R.string.phonenbr_update_device_only_key), true);
        
            fragment.setArguments(data);
            onPushNoBackStack(fragment);
            phoneRegistrationStarted = true;
        } else {
            onPushNoBackStack(new RegisterFormFragment());
        }
    }

    @Override
    public void onPush(@Nullable String tag, Fragment fragment) {
        // Records history under the tag, so onBackPressed pops to the prior screen before it
        // reaches the flag checks.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        // When adding a tag, we are saving a transaction in the backstack
        // so we can pop the fragment manager's history
        transaction.addToBackStack(tag);

        transaction.replace(R.id.content_register, fragment);

        transaction.commit();
    }

    @Override
    public void onPushNoBackStack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Leaves no history entry, so back on this screen goes straight to the empty-stack branch.
        transaction.replace(R.id.content_register, fragment);
        transaction.commit();
    }
}
