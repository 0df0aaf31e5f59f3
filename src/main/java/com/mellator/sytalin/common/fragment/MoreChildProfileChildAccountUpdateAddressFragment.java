/*
 * Shows an address form pre-filled from a user details object, hiding each input whose visibility
 * flag in that object is false. On submit, the six field texts are written back into the same
 * object, which is modified in place and sent with SytalinPro.setUserDetails. Success logs an
 * analytics event, closes the form and replaces the main content with a fresh profile fragment.
 * Failure shows the error and restores the submit button. newInstance, or setParams, must supply
 * the details before onCreateView runs, because that method reads them directly.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class MoreChildProfileChildAccountUpdateAddressFragment extends RootFragment {

    private SytalinPro.UserDetails userDetails;

    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    @BindView(R.id.close_section)
    RelativeLayout close_section;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    @BindView(R.id.address1)
    EditText address1;

    @BindView(R.id.address2)
    EditText address2;

    @BindView(R.id.address3)
    EditText address3;

    @BindView(R.id.zip)
    EditText zip;

    @BindView(R.id.city)
    EditText city;

    @BindView(R.id.state)
    EditText state;

    @BindView(R.id.ti_address1)
    TextInputLayout ti_address1;

    @BindView(R.id.ti_address2)
    TextInputLayout ti_address2;

    @BindView(R.id.ti_address3)
    TextInputLayout ti_address3;

    @BindView(R.id.ti_zip)
    TextInputLayout ti_zip;

    @BindView(R.id.ti_city)
    TextInputLayout ti_city;

    @BindView(R.id.ti_state)
    TextInputLayout ti_state;


    /**
     * Shows the spinner before saving. The button comes back only through the failure path of
     * saveAddress, because success closes the form.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.submit_btn) {
                setSubmitting(false, R.id.submit_btn);
                saveAddress(address1.getText().toString(),address2.getText().toString(),address3.getText().toString(), zip.getText().toString(), city.getText().toString(), state.getText().toString());
            }
        }
    };

    /**
     * Any focus change, in or out of any field, clears the error state of all six inputs.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            // reset error states
            ti_address1.setErrorEnabled(false);
            ti_address2.setErrorEnabled(false);
            ti_address3.setErrorEnabled(false);
            ti_zip.setErrorEnabled(false);
            ti_city.setErrorEnabled(false);
            ti_state.setErrorEnabled(false);
        }
    };

    /**
     * Passing false hides and disables the button and shows the spinner. Passing true does the
     * reverse. Any id other than submit_btn changes nothing.
     */
    private void setSubmitting(Boolean isSubmitting, int id) {

        if (isSubmitting) {
            if (id == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);
                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {

            if (id == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);
                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void saveAddress(String line1, String line2, String line3, String zipCode, String city, String state) {
        // reset error states
        ti_address1.setErrorEnabled(false);
        ti_address2.setErrorEnabled(false);
        ti_address3.setErrorEnabled(false);
        ti_zip.setErrorEnabled(false);
        ti_city.setErrorEnabled(false);
        ti_state.setErrorEnabled(false);

        // Every field is written back, including inputs hidden by their visibility flags, which
        // still hold the text they were filled with.
        this.userDetails.mAddressLine1 = line1;
        this.userDetails.mAddressLine2 = line2;
        this.userDetails.mAddressLine3 = line3;
        this.userDetails.mZipCode = zipCode;
        this.userDetails.mCity = city;
        this.userDetails.mState = state;


        SytalinPro.setUserDetails(getActivity(), this.userDetails)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void none) {
                        // The request may finish after the fragment has left its activity. In that
                        // case the result is dropped without navigating.
                        if (getActivity() == null) return;

                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.info.changed", new JSONObject());
                        // Update View

                        dismiss();
                        // Replaces the main content container with a new profile fragment, so the
                        // profile screen is rebuilt and shows the saved address.
                        FragmentTransaction fragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                        MoreChildProfileFragment fragment = new MoreChildProfileFragment().newInstance(false, null);
                        fragmentTrans.replace(R.id.content_mainactivty, fragment);
                        fragmentTrans.commit();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error e) {
                        setErrorDialog(e.getMessage(getActivity()));
                        // Restores the button so the user can correct the fields and submit again.
                        // The edited values stay in the user details object.
                        setSubmitting(true, R.id.submit_btn);
                    }
                });
    }

    public MoreChildProfileChildAccountUpdateAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Called on a throwaway instance and returns a new, themed form that holds the given details.
     * The details are not stored as fragment arguments.
     */
    public MoreChildProfileChildAccountUpdateAddressFragment newInstance(SytalinPro.UserDetails userDetails) {
        MoreChildProfileChildAccountUpdateAddressFragment form = new MoreChildProfileChildAccountUpdateAddressFragment();
        form.setParams(userDetails);
        form.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return form;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has no user details, since only setParams sets them, so it closes
        // itself.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_more_child_profile_child_account_update_address,
                container,
                false
        );

        ButterKnife.bind(this, view);

        // Each input is hidden by its own visibility flag. Hidden fields are still filled below,
        // so their values survive the save unchanged.
        if (!userDetails.mAddressLine1Visible) ti_address1.setVisibility(View.GONE);
        if (!userDetails.mAddressLine2Visible) ti_address2.setVisibility(View.GONE);
        if (!userDetails.mAddressLine3Visible) ti_address3.setVisibility(View.GONE);
        if (!userDetails.mZipCodeVisible) ti_zip.setVisibility(View.GONE);
        if (!userDetails.mCityVisible) ti_city.setVisibility(View.GONE);
        if (!userDetails.mStateVisible) ti_state.setVisibility(View.GONE);

        address1.setText(userDetails.mAddressLine1);
        address2.setText(userDetails.mAddressLine2);
        address3.setText(userDetails.mAddressLine3);
        zip.setText(userDetails.mZipCode);
        city.setText(userDetails.mCity);
        state.setText(userDetails.mState);
        toolbar_overlay_title.setText(getString(R.string.profile_address));

        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        submit_btn.setOnClickListener(submitClickListener);

        address1.setOnFocusChangeListener(focusChangeListener);
        address2.setOnFocusChangeListener(focusChangeListener);
        address3.setOnFocusChangeListener(focusChangeListener);
        zip.setOnFocusChangeListener(focusChangeListener);
        city.setOnFocusChangeListener(focusChangeListener);
        state.setOnFocusChangeListener(focusChangeListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setParams(SytalinPro.UserDetails userDetails) {
        this.userDetails=userDetails;
    }
}
