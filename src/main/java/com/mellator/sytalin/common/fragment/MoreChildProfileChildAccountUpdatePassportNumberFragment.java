/*
 * Edits the user's passport number in a dialog and saves it through SytalinPro.setUserDetails.
 * newInstance stores the user details on a new instance, and onCreateView fills the input with the
 * current number and sets the title. Submit swaps the button for a progress bar, writes the number
 * into the shared details object and sends the whole object. Success records an analytics event,
 * closes the dialog and shows a fresh profile screen; failure shows the error and brings the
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

public class MoreChildProfileChildAccountUpdatePassportNumberFragment extends RootFragment {
    /**
     * Set only through setParams and read without a null check; savePassportNumber changes this
     * object in place.
     */
    private SytalinPro.UserDetails userDetails = null;

    @BindView(R.id.passportnumber) EditText passportnumber;
    @BindView(R.id.ti_passportnumber) TextInputLayout ti_passportnumber;
    @BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;
    @BindView(R.id.close_section) RelativeLayout close_section;
    @BindView(R.id.submit_btn) Button submit_btn;
    @BindView(R.id.progressBar_submit) ProgressBar progressBar_submit;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.submit_btn) {
                setSubmitting(false, R.id.submit_btn);
                // The text is sent as typed, with no trimming or format check.
                savePassportNumber(passportnumber.getText().toString());
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // Clears any error on the input whenever it gains or loses focus.
            ti_passportnumber.setErrorEnabled(false);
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

    private void savePassportNumber(String mPassportNumber) {
        ti_passportnumber.setErrorEnabled(false);

        // Set before the request, so the local details keep the new number even if the save fails.
        userDetails.mPassportNumber = mPassportNumber;

        SytalinPro.setUserDetails(getActivity(), userDetails)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void val) {
                        // The callback runs after the request finishes; if the fragment has been
                        // detached, getActivity() is null, so it returns before using it.
                        if (getActivity() == null) {
                            return;
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.info.changed", new JSONObject());

                        // Closed first; the transaction then replaces the main content with a new
                        // profile screen.
                        dismiss();

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_mainactivty, new MoreChildProfileFragment().newInstance(false, null));
                        transaction.commit();
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                setErrorDialog(result.getMessage(getActivity()));
                // Restores the submit button after the error is shown so the user can retry.
                setSubmitting(true, R.id.submit_btn);
            }
        });
    }

    /**
     * Returns a new instance; the one it is called on is unchanged.
     */
    public MoreChildProfileChildAccountUpdatePassportNumberFragment newInstance(SytalinPro.UserDetails details) {
        MoreChildProfileChildAccountUpdatePassportNumberFragment myFragment = new MoreChildProfileChildAccountUpdatePassportNumberFragment();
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
        View view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_passportnumber, container, false);
        ButterKnife.bind(this, view);

        // Shows the number currently held in the details the caller passed in.
        passportnumber.setText(userDetails.mPassportNumber);
        toolbar_overlay_title.setText(getString(R.string.profile_passport));

        close_section.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        submit_btn.setOnClickListener(submitClickListener);
        passportnumber.setOnFocusChangeListener(focusChangeListener);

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
