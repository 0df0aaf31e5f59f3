/*
 * Shows a single sign-on screen that takes an email address, asks SytalinPro for a sign-on URL for
 * it, and opens that URL in WebViewActivity. onCreateView binds the views and may prefill the
 * email from AppRestrictions. When those restrictions ask for automatic sign-on, it clicks the
 * submit button itself, so the request starts without user input. The click listener checks the
 * email and swaps the button for a progress bar. On success it launches the web view and finishes
 * the host activity; on failure it restores the button and shows a connection or credentials
 * dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.AppRestrictions;
import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.helpers.CustomTextWatcher;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginSSOFragment extends RootFragment {

    private static final String TAG = "LoginSSOFragment";

    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.et_email)
    EditText et_email;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    @BindView(R.id.ti_email)
    TextInputLayout ti_email;

    /**
     * Toggles between the submit button and its progress bar; ids other than R.id.submit_btn
     * change nothing. A true flag shows and enables the button and hides the progress bar, and
     * false does the reverse. Callers pass false when a request starts and true when it ends.
     */
    private void setSubmitLoading(Boolean setFlag, int btnViewId) {
        if (setFlag) {
            switch (btnViewId) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(false);
                    progressBar_submit.setVisibility(View.INVISIBLE);
                    submit_btn.setEnabled(true);
                    submit_btn.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (btnViewId) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(true);
                    progressBar_submit.setVisibility(View.VISIBLE);
                    submit_btn.setEnabled(false);
                    submit_btn.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Only an empty string is rejected: it sets an error on the input layout and focuses it, while
     * any other text, e.g. "a", passes. On success it also switches to the loading state, which
     * the failure callback later undoes with setSubmitLoading(true, ...).
     */
    private Boolean validateEmail(String email) {
        // Clears any error left from an earlier attempt before checking again.
        ti_email.setErrorEnabled(false);
        if (email.isEmpty()) {
            ti_email.setErrorEnabled(true);
            ti_email.requestFocus();
            ti_email.setError(getResources().getString(R.string.invalid_email));
            return false;
        } else {
            setSubmitLoading(false, R.id.submit_btn);
            return true;
        }
    }

    /**
     * Shared by the submit button; onCreateView may also trigger it through callOnClick for
     * automatic sign-on.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.submit_btn:
                    if (!validateEmail(et_email.getText().toString())) {
                        return;
                    }
                    // The email is read from the field again here, within the same synchronous
                    // click, so it is the text that just passed validation.
                    SytalinPro.getSingleSignOnUrl(getContext(), et_email.getText().toString())
                            .done(new DoneCallback<String>() {
                                @Override
                                public void onDone(String ssoUrl) {
                                    Log.d(TAG, "Sytalin.Pro getSSOUrl: " + ssoUrl);

                                    // The extras give WebViewActivity the URL to load and mark it
                                    // with the cookie-clearing and SSO flags, both passed as the
                                    // int 1.
                                    Intent tempIntent = new Intent(getContext(), WebViewActivity.class);
                                    tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    tempIntent.putExtra("LAUNCH_URL", ssoUrl);
                                    tempIntent.putExtra("CLEAR_COOKIES", 1);
                                    tempIntent.putExtra("IS_SSO_URL", 1);
                                    startActivity(tempIntent);
                                    // Finishes the host activity once the web view has been
                                    // started, closing this login screen.
                                    getActivity().finish();
                                }
                            })
                            .fail(new FailCallback<Sytalin.Error>() {
                                @Override
                                public void onFail(Sytalin.Error sytalinError) {
                                    Log.e(TAG, "Sytalin SSO failed: " +
                                            sytalinError.getMessage(getContext()));
                                    // Brings the button back so the user can try again.
                                    setSubmitLoading(true, R.id.submit_btn);

                                    // Picks the message: with no active network it shows the
                                    // connection error and returns, and otherwise it reports
                                    // invalid credentials.
                                    if(!hasNetworkConnection()) {
                                        setInfoDialog("", getString(R.string.err_message_connection));
                                        return;
                                    }

                                    setInfoDialog("", getString(R.string.err_message_invalid_credentials));
                                }
                            });
                    break;
            }
        }
    };

    public static LoginSSOFragment newInstance() {
        return new LoginSSOFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_login_sso, viewGroup, false);
        ButterKnife.bind(this, rootView);

        hero_text.setText(R.string.title_signin);

        // Restrictions may be null; both uses below check for that before reading the prefilled
        // email or the automatic sign-on flag.
        final AppRestrictions appRestrictions = AppRestrictions.readRestrictions(rootView.getContext());
        if (appRestrictions != null && appRestrictions.getPrefilledEmail() != null) {
            et_email.setText(appRestrictions.getPrefilledEmail());
        }

        submit_btn.setOnClickListener(submitClickListener);

        // The watcher is added after the prefill, so the setText above does not reach it.
        et_email.addTextChangedListener(new CustomTextWatcher(ti_email, 1));

        // This must stay after setOnClickListener, because callOnClick only invokes a listener
        // that is already set; placed earlier, automatic sign-on would do nothing.
        if (appRestrictions != null && appRestrictions.getAutomaticSSO()) {
            submit_btn.callOnClick();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true whenever getActiveNetworkInfo gives a non-null result, without further checks
     * on that network.
     */
    boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }
}
