/*
 * First-run screen that shows the privacy policy and terms of service in a WebView and lets the
 * user register the device with the Sytalin SDK. The two document buttons swap the HTML shown in
 * the WebView, and the register button calls Sytalin.registerWithKey with the "sdkKey" build
 * config value. On success the app clears stored preferences and moves on to LoginActivity; on
 * failure it shows the SDK error and restores the button for a retry. Status bar colour and icon
 * tint are set in onCreate and set again in each onResume.
 */
package com.mellator.sytalin.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.config.BuildConfigHelper;
import com.mellator.sytalin.common.helpers.ConnectionHandler;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class EulaActivity extends RootActivity {

    /**
     * Assigned in onCreate; onResume checks it for null before restyling the status bar.
     */
    private Window statusBarWindow = null;

    @BindView(R.id.reg_button)
    Button reg_button;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.eula_scroll_view)
    NestedScrollView eula_scroll_view;

    @BindView(R.id.eula_webview_text)
    WebView eula_webview_text;

    @BindView(R.id.terms_title)
    TextView terms_title;

    @BindView(R.id.termsofservice_button)
    Button termsofservice_button;

    @BindView(R.id.privacypolicy_button)
    Button privacypolicy_button;

    /**
     * Update UI to show processing dialog or normal dialog with "Click to start" button
     *
     * @param isEnabled Show normal dialog if true, otherwise show processing dialog
     */
    private void updateRegistrationUi(Boolean isEnabled)
    {
        // True shows the button and hides the spinner; false does the reverse, and disabling the
        // button also stops a second registration request from starting while one is pending.
        if (isEnabled) {
            progressBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            reg_button.setEnabled(true);
            reg_button.setVisibility(View.VISIBLE);
        } else {
            progressBar.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
            reg_button.setEnabled(false);
            reg_button.setVisibility(View.INVISIBLE);
        }
    }

    private void registerMessagingToken() {
        updateRegistrationUi(false);
        // The SDK key is looked up by name through BuildConfigHelper and cast to String.
        String app_key = (String) BuildConfigHelper.getBuildConfigValue(getApplicationContext(), "sdkKey");
        Sytalin.registerWithKey(getApplicationContext(), app_key)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String registrationToken) {
                        // Preferences are cleared only after registration succeeds, and finish()
                        // removes this screen from the back stack so Back cannot return to the
                        // EULA.
                        Utils.clearPrefs(getApplicationContext());
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        EulaActivity.this.finish();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(final Sytalin.Error error) {
                        setSdkErrorDialog(error);
                        // Re-enabling the button is what allows the user to retry after the error
                        // is shown.
                        updateRegistrationUi(true);
                    }
                });
    }

    private View.OnClickListener regButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            registerMessagingToken();
        }
    };

    private View.OnClickListener privacyPolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls back to the top before swapping the document, so the new text does not open
            // at the old scroll offset.
            eula_scroll_view.scrollTo(0, 0);
            terms_title.setText(R.string.privacy_policy);
            eula_webview_text.loadDataWithBaseURL("file:///android_res/", Utils.readPrivacyPolicyHtml(v.getContext(), true), "text/html", "UTF-8", "");
        }
    };

    private View.OnClickListener termsOfServiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            eula_scroll_view.scrollTo(0, 0);
            terms_title.setText(R.string.terms_of_service);
            eula_webview_text.loadDataWithBaseURL("file:///android_res/", Utils.readTermsOfServiceHtml(view.getContext(), true), "text/html", "UTF-8", "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        ButterKnife.bind(this);
        new ConnectionHandler(EulaActivity.this).execute();

        statusBarWindow = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarWindow.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = statusBarWindow.getDecorView();
            // On API 23 and later this block overrides the colour set above. A resource value of 1
            // gives dark icons on lightStatusBarColor; any other value clears the UI flags and
            // keeps registrationStatusBarColor.
            if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                statusBarWindow.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
            } else {
                decor.setSystemUiVisibility(0);
                statusBarWindow.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
            }
        }

        // A colour of 0 is fully transparent, so the layout behind the WebView shows through.
        eula_webview_text.setBackgroundColor(0);
        // The privacy policy is the document shown when the screen first opens.
        eula_webview_text.loadDataWithBaseURL("file:///android_res/", Utils.readPrivacyPolicyHtml(this, true), "text/html", "UTF-8", "");

        reg_button.setOnClickListener(regButtonClickListener);
        privacypolicy_button.setOnClickListener(privacyPolicyClickListener);
        termsofservice_button.setOnClickListener(termsOfServiceClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the onCreate styling each time the activity returns to the foreground; onCreate
        // always runs first, so the null check only guards against the field never having been
        // assigned.
        if (statusBarWindow != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarWindow.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = statusBarWindow.getDecorView();
                if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    statusBarWindow.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
                } else {
                    decor.setSystemUiVisibility(0);
                    statusBarWindow.setStatusBarColor(getResources().getColor(R.color.registrationStatusBarColor));
                }
            }
        }
    }
}
