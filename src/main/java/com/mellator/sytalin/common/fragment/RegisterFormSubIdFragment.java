/*
 * Asks for a subscription ID in the step after the first registration form. It carries the email,
 * password, optional ID and name fields given to newInstance. On submit, a non-empty ID is sent to
 * the SDK: success pushes the account-creation screen, and failure shows the SDK error through the
 * host activity. The form data is written to the saved instance state and read back in onCreate
 * under the same keys, so a re-created fragment keeps it.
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
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RegisterFormSubIdFragment extends RootFragment {

    /**
     * Set through newInstance via setFormData and kept in the saved instance state, so a fragment
     * recreated by the system through the empty constructor gets them back.
     */
    private String email = "";
    private String password = "";
    private String subscriptionId = "";
    private String firstName = "";
    private String surName = "";
    private String country = "";
    /**
     * ButterKnife binds these views in onCreateView, so they are null before it runs.
     */
    @BindView(R.id.et_subscription)
    EditText et_subscription;
    @BindView(R.id.ti_subscription)
    TextInputLayout ti_subscription;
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
            switch (v.getId()) {

                case R.id.submit_btn:
                    // Shows the spinner before the check; submitSubscriptionId or the SDK
                    // callbacks restore the button.
                    setButtonLoading(false, R.id.submit_btn);
                    submitSubscriptionId(et_subscription.getText().toString());
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Any focus change on the ID field clears its error.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {

            ti_subscription.setErrorEnabled(false);

        }
    };



    /**
     * True restores the button and false shows the spinner; INVISIBLE keeps the layout space, and
     * ids other than submit_btn are ignored.
     */
    private void setButtonLoading(Boolean action, int buttonId)
    {
        if (action)
        {

            switch (buttonId) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(false);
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
     * Unlike the first form, a failure here always shows the error and keeps the user on this
     * screen.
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
                    public void onFail(final Sytalin.Error error) {

                        // Surface the SDK error directly
                        RootActivity activity = (RootActivity) getActivity();
                        // The callback may arrive after the fragment has left its activity, and
                        // getActivity then returns null, so the dialog is skipped.
                        if (activity != null) {
                            activity.setSdkErrorDialog(error);
                        }
                        setButtonLoading(true, R.id.submit_btn);
                    }
                });
    }

    /**
     * Called from newInstance before the fragment is attached, and from onCreate with restored
     * values.
     */
    private void setFormData(String _email, String _password, String _subscriptionId,
                             String _firstName, String _surName, String _country)
    {

        email = _email;
        password = _password;
        subscriptionId = _subscriptionId;
        firstName = _firstName;
        surName = _surName;
        country = _country;
        
    }

    private void submitSubscriptionId(String _subid)
    {
        ti_subscription.setErrorEnabled(false);

        // Only an empty entry is rejected; an entry of a single space passes and goes to the SDK.
        if (_subid.isEmpty() || _subid.length() == 0)
        {
            ti_subscription.setErrorEnabled(true);
            ti_subscription.requestFocus();
            ti_subscription.setError(getResources().getString(R.string.invalid_subscription_entry));

        }
        else
        {

            // Subscribes with the typed ID, not the prefilled field, together with the stored
            // credentials; returning leaves the button restore to the SDK callbacks.
            subscribeAndCreateAccount(email, password, _subid);
            return;

        }
        setButtonLoading(true, R.id.submit_btn);
    }



    /**
     * The system re-creates the fragment through this constructor; onCreate then restores the form
     * data.
     */
    public RegisterFormSubIdFragment() {

    }

    public static RegisterFormSubIdFragment newInstance(String email, String password, String subscriptionId,
                                                        String firstName, String surName, String country) {

        // The data is kept in fields rather than an argument bundle, so it survives re-creation
        // only through onSaveInstanceState.
        RegisterFormSubIdFragment myFragment = new RegisterFormSubIdFragment();

        myFragment.setFormData(email, password, subscriptionId,
         firstName, surName, country);


        return myFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registerformsubid, container, false);
        ButterKnife.bind(this, view);
        hero_text.setText(R.string.title_subscribe);

        // Prefills the ID passed from the first form; in debug builds an empty ID is replaced by
        // the build-config value "subid".
        et_subscription.setText(subscriptionId);
        submit_btn.setOnClickListener(submitClickListener);
        et_subscription.setOnFocusChangeListener(focusChangeListener);


        // Debug build
        if (BuildConfigHelper.getIsDebug(getActivity().getApplicationContext()) && subscriptionId.length() == 0) {

            et_subscription.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "subid"));

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, when the fields already hold the newInstance values; each
        // missing key falls back to an empty string.
        if (savedInstanceState != null) {
            setFormData(savedInstanceState.getString("email", ""),
                    savedInstanceState.getString("password", ""),
                    savedInstanceState.getString("subscriptionId", ""),
                    savedInstanceState.getString("firstName", ""),
                    savedInstanceState.getString("surName", ""),
                    savedInstanceState.getString("country", ""));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or a restored fragment gets empty
        // strings.
        outState.putString("email", email);
        outState.putString("password", password);
        outState.putString("subscriptionId", subscriptionId);
        outState.putString("firstName", firstName);
        outState.putString("surName", surName);
        outState.putString("country", country);
    }

    @Override
    public void onDetach()
    {
        // Only defers to the parent; no state is released here.
        super.onDetach();

    }

}
