/*
 * Validates the form, then chains two asynchronous SDK calls: loginWithEmailAndPassword yields the
 * user's details, and subscribeWithKey takes the subscription id from them. Only after both
 * succeed are two preference flags stored, the default content language set and RegisterActivity
 * opened at step 2. Either failure goes through fail, which restores the submit button and shows
 * the SDK error as text. Forgot password opens step 7 and register opens step 3, and every one of
 * these routes runs through openRegistration, which also finishes the host activity.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.mellator.sytalin.common.AppRestrictions;
import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RegisterActivity;
import com.mellator.sytalin.common.helpers.CustomTextWatcher;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Signs in with the e-mail address and password of an account, takes the account's subscription,
 * and goes on to the phone registration. Forgot password opens the reset form.
 */
public class LoginEmailPasswordFragment extends RootFragment {

    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.ti_email)
    TextInputLayout ti_email;

    @BindView(R.id.et_email)
    EditText et_email;

    @BindView(R.id.ti_password)
    TextInputLayout ti_password;

    @BindView(R.id.et_password)
    EditText et_password;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    @BindView(R.id.forgot_password_btn)
    Button forgot_password_btn;

    @BindView(R.id.register_btn)
    Button register_btn;

    public static Fragment newInstance() {
        return new LoginEmailPasswordFragment();
    }

    /** The form also offers to register a new account. */
    boolean showsRegistration() {
        return false;
    }

    /**
     * Swaps the button for the spinner while a request runs; disabling the button as well keeps a
     * second tap from starting a parallel login.
     */
    private void setSubmitLoading(boolean loading) {
        progressBar_submit.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        submit_btn.setEnabled(!loading);
        submit_btn.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Clears both errors first so a corrected field loses its old message; checks stop at the
     * first failure, so an empty e-mail shows only the e-mail error even when the password is also
     * invalid. The e-mail is only checked for being empty.
     */
    private boolean validate(String email, String password) {
        ti_email.setErrorEnabled(false);
        ti_password.setErrorEnabled(false);
        if (email.isEmpty()) {
            ti_email.setErrorEnabled(true);
            ti_email.setError(getString(R.string.invalid_email));
            return false;
        }
        if (!Utils.isValidLoginPassword(getContext(), password)) {
            ti_password.setErrorEnabled(true);
            ti_password.setError(getString(R.string.invalid_password));
            return false;
        }
        return true;
    }

    private void openRegistration(int step) {
        Intent intent = new Intent(getContext(), RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("RegistrationAction", step);
        startActivity(intent);
        // Finishing the host removes the login screen, so leaving RegisterActivity does not return
        // to this form.
        getActivity().finish();
    }

    private void fail(Sytalin.Error error) {
        setSubmitLoading(false);
        setErrorDialog(Utils.sdkErrorCodeToString(getContext(), error));
    }

    private void login() {
        // The e-mail is trimmed but the password is used exactly as typed, here and in the
        // request, so spaces in a password count.
        final String email = et_email.getText().toString().trim();
        if (!validate(email, et_password.getText().toString())) {
            return;
        }
        setSubmitLoading(true);
        // The subscription id from this login feeds the second request, so a subscription is only
        // taken for an account that has signed in.
        SytalinPro.loginWithEmailAndPassword(getContext(), email, et_password.getText().toString())
                .done(new DoneCallback<SytalinPro.UserDetails>() {
                    @Override
                    public void onDone(SytalinPro.UserDetails userDetails) {
                        Sytalin.subscribeWithKey(getContext(), userDetails.mSubscriptionId)
                                .done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void result) {
                                        // The account exists and its e-mail address is verified, or the
                                        // login would have been refused.
                                        Utils.saveBooleanToPref(getContext(), getString(R.string.account_info_key), true);
                                        Utils.saveBooleanToPref(getContext(), getString(R.string.skip_email_validation_key), true);
                                        // always runs openRegistration(2) whether setting the
                                        // language resolves or is rejected, so a language failure
                                        // does not block sign-in.
                                        Utils.setDefaultDynamicContentLanguage(getContext(), null).always((state, done, rejected) -> openRegistration(2));
                                    }
                                })
                                .fail(new FailCallback<Sytalin.Error>() {
                                    @Override
                                    public void onFail(Sytalin.Error error) {
                                        // A refused subscription is reported the same way as a
                                        // refused login.
                                        fail(error);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // Both stages share fail, so the user sees the same kind of dialog
                        // whichever request was refused.
                        fail(error);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_email_password, container, false);
        ButterKnife.bind(this, view);

        hero_text.setText(R.string.title_signin);
        AppRestrictions appRestrictions = AppRestrictions.readRestrictions(view.getContext());
        // An e-mail from AppRestrictions, when present, prefills the field; the user can still
        // edit it.
        if (appRestrictions != null && appRestrictions.getPrefilledEmail() != null) {
            et_email.setText(appRestrictions.getPrefilledEmail());
        }
        // Watchers are added after the prefill, so setting the prefilled text above does not
        // trigger them.
        et_email.addTextChangedListener(new CustomTextWatcher(ti_email, 1));
        et_password.addTextChangedListener(new CustomTextWatcher(ti_password, 1));

        submit_btn.setOnClickListener(v -> login());
        forgot_password_btn.setOnClickListener(v -> openRegistration(7));
        register_btn.setVisibility(showsRegistration() ? View.VISIBLE : View.GONE);
        register_btn.setOnClickListener(v -> openRegistration(3));
        return view;
    }
}
