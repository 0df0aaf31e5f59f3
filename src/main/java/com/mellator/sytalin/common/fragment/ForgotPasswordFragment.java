/*
 * Lets the user request a password-reset email. A submit click swaps the button for a spinner and
 * validates the typed address: an empty or invalid one shows an error on the input layout, while a
 * valid one is sent with SytalinPro.requestResetPassword. Success pushes
 * ForgotPasswordDoneFragment through onPushNoBackStack, failure shows the SDK error dialog, and
 * each of these outcomes restores the submit button.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.config.BuildConfigHelper;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ForgotPasswordFragment extends RootFragment {
    @BindView(R.id.ti_email)
    TextInputLayout ti_email;

    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    @BindView(R.id.et_email)
    EditText et_email;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.submit_btn) {
                // The spinner replaces the button before validation, so the button is hidden and
                // disabled while the request runs.
                setSubmitLoading(false, R.id.submit_btn);
                validateAndSubmit(et_email.getText().toString());
            }

            if (view.getId() == R.id.hero_text_option) {
                // The button is restored before going back, the same way the done screen does it.
                setSubmitLoading(true, R.id.submit_btn);
                getActivity().onBackPressed();
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any focus change, whether gained or lost, clears the error set by validateAndSubmit.
            ti_email.setErrorEnabled(false);
        }
    };

    /**
     * true shows and enables submit_btn and hides progressBar_submit; false shows the spinner and
     * hides and disables the button. Other view ids change nothing.
     */
    private void setSubmitLoading(Boolean loading, int view){
        if (loading) {
            if (view == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);

                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if (view == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);

                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void requestPasswordReset(String email){
        // validateAndSubmit passes the text field's string, which is never null, so the request is
        // always sent from there.
        if (email != null) {
            SytalinPro.requestResetPassword(getActivity().getApplicationContext(), email)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            setSubmitLoading(true, R.id.submit_btn);

                            pushFragmentListener.onPushNoBackStack(new ForgotPasswordDoneFragment());
                        }
                    })
                    .fail(new FailCallback<Sytalin.Error>() {
                        @Override
                        public void onFail(Sytalin.Error result) {
                            // The callback can arrive after the fragment has left its activity, so
                            // the dialog is shown only while getActivity() is non-null.
                            if (getActivity() != null) {
                                ((RootActivity)getActivity()).setSdkErrorDialog(result);
                            }

                            setSubmitLoading(true, R.id.submit_btn);
                        }
                    });
        }
    }

    private void validateAndSubmit(String email){
        ti_email.setErrorEnabled(false);

        // isEmpty is checked first, so an empty field fails without calling Utils.isValidEmail.
        // Either an empty field or text rejected by Utils.isValidEmail ends in the invalid_email
        // error and a restored button.
        if (!email.isEmpty() && Utils.isValidEmail(email)) {
            requestPasswordReset(email);
        } else {
            ti_email.setErrorEnabled(true);
            ti_email.requestFocus();
            ti_email.setError(getResources().getString(R.string.invalid_email));
            setSubmitLoading(true, R.id.submit_btn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        ButterKnife.bind(this, view);

        hero_text.setText(R.string.title_account_password_reset);

        hero_text_option.setText(R.string.title_back);

        hero_text_option.setOnClickListener(clickListener);

        // In debug builds the field is pre-filled with the build config value named "email", cast
        // to String.
        if (BuildConfigHelper.getIsDebug(getActivity().getApplicationContext())) {
            et_email.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "email"));
        }

        submit_btn.setOnClickListener(clickListener);

        et_email.setOnFocusChangeListener(focusListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
