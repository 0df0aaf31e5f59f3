/*
 * Edits the user's first and last name in a dialog and saves them through
 * SytalinPro.setUserDetails. newInstance stores the user details on a new instance. onCreateView
 * hides each name input that the details mark as not visible and fills both inputs with the
 * current names. Submit swaps the button for a progress bar, writes both names into the shared
 * details object and sends it. Success records an analytics event, closes the dialog and replaces
 * the main content with a fresh profile screen, while failure shows the error and brings the
 * button back.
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

import androidx.fragment.app.DialogFragment;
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

public class MoreChildProfileChildAccountUpdateNameFragment extends RootFragment {
    /**
     * Set only through setParams and read without a null check, so it must be set before the view
     * is created; saveName changes this object in place.
     */
    private SytalinPro.UserDetails userDetails = null;

    @BindView(R.id.firstname) EditText firstname;
    @BindView(R.id.lastname) EditText lastname;
    @BindView(R.id.ti_firstname) TextInputLayout ti_firstname;
    @BindView(R.id.ti_lastname) TextInputLayout ti_lastname;
    @BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;
    @BindView(R.id.close_section) RelativeLayout close_section;
    @BindView(R.id.submit_btn) Button submit_btn;
    @BindView(R.id.progressBar_submit) ProgressBar progressBar_submit;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.submit_btn) {
                setSubmitting(false, R.id.submit_btn);
                // Both inputs are read even when one is hidden, so a hidden name is sent back with
                // the text it was filled with.
                saveName(firstname.getText().toString(), lastname.getText().toString());
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // Clears errors on both inputs whenever either one gains or loses focus.
            ti_firstname.setErrorEnabled(false);
            ti_lastname.setErrorEnabled(false);
        }
    };

    /**
     * Passing false hides and disables the button and shows the progress bar; true reverses that.
     * Any mID other than the submit button does nothing.
     */
    private void setSubmitting(Boolean mIsSubmitting, int mID) {
        if(mIsSubmitting) {
            if(mID == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);
                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if(mID == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);
                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void saveName(String mFirstName, String mSurName) {
        ti_firstname.setErrorEnabled(false);
        ti_lastname.setErrorEnabled(false);

        // Written into the details before the request, so the local object keeps the new names
        // even if the save fails.
        userDetails.mFirstName = mFirstName;
        userDetails.mSurName = mSurName;

        SytalinPro.setUserDetails(getActivity(), userDetails)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void val) {
                        // The callback runs after the request finishes; once the fragment is no
                        // longer attached, getActivity() is null and the calls below would fail,
                        // so it stops here.
                        if (getActivity() == null)
                            return;
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.info.changed", new JSONObject());

                        // Closed first; the transaction then puts a new profile screen in the main
                        // content area.
                        dismiss();

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_mainactivty, new MoreChildProfileFragment().newInstance(false, null));
                        transaction.commit();
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // The message is resolved against the activity and passed to setErrorDialog, then
                // the button is restored for another try.
                setErrorDialog(result.getMessage(getActivity()));
                setSubmitting(true, R.id.submit_btn);
            }
        });
    }

    /**
     * Returns a new instance; the one it is called on is unchanged.
     */
    public MoreChildProfileChildAccountUpdateNameFragment newInstance(SytalinPro.UserDetails details) {
        MoreChildProfileChildAccountUpdateNameFragment myFragment = new MoreChildProfileChildAccountUpdateNameFragment();
        myFragment.setParams(details);
        myFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
        return myFragment;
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
        View view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_name, container, false);
        ButterKnife.bind(this, view);

        // Visibility flags in the details decide which name inputs appear; a hidden input still
        // gets its text set below.
        if(!userDetails.mFirstNameVisible)
            ti_firstname.setVisibility(View.GONE);

        if(!userDetails.mSurNameVisible)
            ti_lastname.setVisibility(View.GONE);

        firstname.setText(userDetails.mFirstName);
        lastname.setText(userDetails.mSurName);
        // The title comes from a string resource here, not from the data.
        toolbar_overlay_title.setText(getString(R.string.title_name));

        close_section.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        submit_btn.setOnClickListener(submitClickListener);
        firstname.setOnFocusChangeListener(focusChangeListener);
        lastname.setOnFocusChangeListener(focusChangeListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Must run before the view is created; newInstance calls it on the new instance.
     */
    public void setParams(SytalinPro.UserDetails details) {
        userDetails = details;
    }

}
