/*
 * Runs the first registration step: email, password and confirmation are checked locally, then the
 * SDK's registration criteria choose the next screen. If a subscription ID is already known or one
 * is required, the subscription-ID screen is pushed. Otherwise an email-invitation lookup runs; a
 * found ID is subscribed with, and success pushes the account-creation screen. On failures, an
 * error dialog appears when invitations are required but subscription IDs are not; otherwise the
 * flow falls back to the subscription-ID screen. The submit button turns into a spinner while a
 * request runs, and each end of the flow restores it.
 */
package com.mellator.sytalin.common.fragment;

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

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.config.BuildConfigHelper;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class RegisterFormFragment extends RootFragment {

    /**
     * Filled from the argument JSON in loadUserDetails; an empty value lets
     * fetchRegistrationCriteria try the invitation lookup instead of going straight to the ID
     * screen.
     */
    private String subscriptionId = "";
    private String firstName = "";
    private String surName = "";
    private String country = "";
    /**
     * Null until a criteria fetch succeeds; both SDK failure handlers read it, and they can only
     * run after fetchRegistrationCriteria has set it.
     */
    private SytalinPro.RegistrationCriteria registrationCriteria;

    @BindView(R.id.email)
    EditText email;
    @BindView(R.id.ti_email)
    TextInputLayout ti_email;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.ti_password)
    TextInputLayout ti_password;
    @BindView(R.id.password_confirm)
    EditText password_confirm;
    @BindView(R.id.ti_password_confirm)
    TextInputLayout ti_password_confirm;

    @BindView(R.id.submit_btn)
    Button submit_btn;
    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int id = v.getId();
            switch (id) {
                case R.id.submit_btn:
                    // Passing false shows the spinner and hides the button; the validation error
                    // paths and every SDK callback pass true to undo this.
                    setButtonLoading(false, R.id.submit_btn);
                    validateForm(
                            email.getText().toString(),
                            password.getText().toString(),
                            password_confirm.getText().toString()
                    );
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Gaining or losing focus on any of the three fields clears the errors on all three.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            ti_email.setErrorEnabled(false);
            ti_password.setErrorEnabled(false);
            ti_password_confirm.setErrorEnabled(false);

        }
    };


    /**
     * Looks up a subscription ID from an invitation for the typed email; the button stays in the
     * loading state until one of the callbacks ends.
     */
    private void checkEmailInvitation() {

        SytalinPro.getSubscriptionWithEmailInvitation(getActivity(), email.getText().toString())
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String subscriptionId) {


                        // The callback parameter hides the field of the same name, so the found ID
                        // goes to the subscribe call and the field keeps its value.
                        subscribeAndCreateAccount(email.getText().toString(), password.getText().toString(), subscriptionId);

                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(final Sytalin.Error error) {
                        // When invitations are required and subscription IDs are not, there is no
                        // other route, so the error is shown; otherwise the user can type an ID on
                        // the next screen.
                        if (registrationCriteria.mIsEmailInvitationRequired && !registrationCriteria.mIsSubscriptionIDRequired)
                        {
                            ((RootActivity)getActivity()).setSdkErrorDialog(error);
                        }
                        else
                        {
                            pushFragmentListener.onPush(RegisterFormSubIdFragment.class.getSimpleName(), RegisterFormSubIdFragment.newInstance(
                                    email.getText().toString(),
                                    password.getText().toString(),
                                    subscriptionId,
                                    firstName,
                                    surName,
                                    country
                            ));
                        }
                        setButtonLoading(true, R.id.submit_btn);

                    }
                });

    }


    /**
     * True restores the button and false shows the spinner; ids other than submit_btn change
     * nothing.
     */
    private void setButtonLoading(Boolean action, int buttonId)
    {
        if (action)
        {

            switch (buttonId) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(false);
                    // INVISIBLE keeps the view's layout space, so the spinner and the button swap
                    // without moving the rest of the form.
                    progressBar_submit.setVisibility(View.INVISIBLE);
                    submit_btn.setEnabled(true);
                    submit_btn.setVisibility(View.VISIBLE);

                    break;

            }


        }
        else
        {

            switch (buttonId) {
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
     * Subscribes the SDK with the key; success passes the credentials and name fields on to
     * account creation.
     */
    private void subscribeAndCreateAccount(final String email, final String password, final String subscriptionKey) {

        Sytalin.subscribeWithKey(
                getActivity().getApplicationContext(),
                subscriptionKey)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {

                        pushFragmentListener.onPush(RegisterFormCreateAccountFragment.class.getSimpleName(), RegisterFormCreateAccountFragment.newInstance(
                                email,
                                password,
                                firstName,
                                surName,
                                country
                        ));
                        setButtonLoading(true, R.id.submit_btn);
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(final Sytalin.Error sdkError) {

                        if (registrationCriteria.mIsEmailInvitationRequired && !registrationCriteria.mIsSubscriptionIDRequired)
                        {
                            // Surface the SDK error directly
                            ((RootActivity)getActivity()).setSdkErrorDialog(sdkError);
                        }
                        else
                        {
                            // Passes the key that failed, so the subscription screen opens with it
                            // already in its input field.
                            pushFragmentListener.onPush(RegisterFormSubIdFragment.class.getSimpleName(), RegisterFormSubIdFragment.newInstance(
                                    email,
                                    password,
                                    subscriptionKey,
                                    firstName,
                                    surName,
                                    country
                            ));
                        }
                        setButtonLoading(true, R.id.submit_btn);
                    }
                });

    }

    /**
     * Checks the email, then the password, then the confirmation, and only the first failing field
     * gets an error: an invalid email with mismatched passwords shows only the email error.
     */
    private void validateForm(String email, String password, String password_confirm)
    {
        ti_email.setErrorEnabled(false);
        ti_password.setErrorEnabled(false);
        ti_password_confirm.setErrorEnabled(false);
        if (email.isEmpty() || Utils.isValidEmail(email) == false)
        {
            ti_email.setErrorEnabled(true);
            ti_email.requestFocus();
            ti_email.setError(getResources().getString(R.string.invalid_email));
        }
        else if (password.isEmpty() || Utils.isValidPassword(getActivity().getApplicationContext(), password) == false)
        {
            ti_password.setErrorEnabled(true);
            ti_password.requestFocus();
            ti_password.setError(getResources().getString(R.string.invalid_password));
        }
        else if ((password.isEmpty()
                || password_confirm.isEmpty()
                || password.equals(password_confirm) == false))
        {
            ti_password_confirm.setErrorEnabled(true);
            ti_password_confirm.requestFocus();
            ti_password_confirm.setError(getResources().getString(R.string.invalid_password_mismatch));
        }
        else
        {

            fetchRegistrationCriteria();
            // Returning skips the restore below, because the criteria callbacks restore the button
            // when they finish.
            return;

        }
        setButtonLoading(true, R.id.submit_btn);
    }

    /**
     * The arguments hold a JSON string under the key named by the userdetails_key resource. A
     * missing key or bad JSON throws and is only logged. Fields read before the failure keep their
     * new values and later ones keep their defaults. For example, if "mFirstName" is missing,
     * email and subscriptionId are set while firstName, surName and country stay empty.
     */
    private void loadUserDetails()
    {


        try {
            JSONObject userDetansJson = new JSONObject(getArguments().getString(getString(R.string.userdetails_key)));

            email.setText(userDetansJson.getString("mEmail"));
            subscriptionId = userDetansJson.getString("mSubscriptionId");
            firstName = userDetansJson.getString("mFirstName");
            surName = userDetansJson.getString("mSurName");
            country = userDetansJson.getString("mCountry");

        } catch (Exception err) {

            Log.e("Sytalin", err.getMessage());

        }
    }

    public RegisterFormFragment() {        super();    }

    private void fetchRegistrationCriteria() {

        SytalinPro.getRegistrationCriteria(this.getActivity().getApplicationContext())
                .done(new DoneCallback<SytalinPro.RegistrationCriteria>() {
            @Override
            public void onDone(final SytalinPro.RegistrationCriteria mRegistrationCriteria) {

                // Keep rules saved

                registrationCriteria = mRegistrationCriteria;

                // Unless we have a subscription id or its required, check invitation first
                if (subscriptionId.length() > 0 || mRegistrationCriteria.mIsSubscriptionIDRequired) {

                    pushFragmentListener.onPush(RegisterFormSubIdFragment.class.getSimpleName(), RegisterFormSubIdFragment.newInstance(
                            email.getText().toString(),
                            password.getText().toString(),
                            subscriptionId,
                            firstName,
                            surName,
                            country
                    ));

                    // The button is restored before the push, since this path starts no further
                    // request.
                    setButtonLoading(true, R.id.submit_btn);
                }  else {
                    checkEmailInvitation();
                }

            }
        }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(final Sytalin.Error error) {

                        ((RootActivity)getActivity()).setSdkErrorDialog(error);
                        setButtonLoading(true, R.id.submit_btn);

                    }
                });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registerform, container, false);


        ButterKnife.bind(this, view);

        // Only a fragment created with arguments is prefilled from the user-details JSON.
        if (getArguments() != null) {
            loadUserDetails();
        }

        hero_text.setText(R.string.title_register);
        submit_btn.setOnClickListener(submitClickListener);
        email.setOnFocusChangeListener(focusChangeListener);
        password.setOnFocusChangeListener(focusChangeListener);
        password_confirm.setOnFocusChangeListener(focusChangeListener);


        // Debug build
        if (BuildConfigHelper.getIsDebug(getActivity().getApplicationContext()) && getArguments() == null) {

            // In debug builds without arguments, the form is prefilled from build-config values,
            // and the same password goes into both fields so the confirmation check passes.
            email.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "email"));
            password.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "password"));
            password_confirm.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "password"));

        }


        return view;
    }

    @Override
    public void onDetach()
    {
        // Only defers to the parent; no state is released here.
        super.onDetach();

    }
}
