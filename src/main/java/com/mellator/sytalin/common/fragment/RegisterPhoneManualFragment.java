/*
 * Lets the user type a phone number, keeps it prefixed with '+', validates it and submits it
 * through the Sytalin SDK. onCreateView reads the update flags, binds the views, and attaches the
 * focus listener and PhoneNumberWatcher. It then prefills the field from AppRestrictions or,
 * failing that, from the device line number. A submit click shows the progress bar and runs
 * checkPhoneNumber; a valid number goes to submitPhoneNumber, whose success pushes
 * VerifyNumberFragment with the pending number and the same update flags. Each outcome of a
 * submit, whether invalid input, SDK success or SDK failure, ends with setLoading(true) to restore
 * the button.
 */
package com.mellator.sytalin.common.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.AppRestrictions;
import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RegisterPhoneManualFragment extends RootFragment {

    @BindView(R.id.et_phonenumber)
    EditText et_phonenumber;
    @BindView(R.id.ti_phonenumber)
    TextInputLayout ti_phonenumber;
    @BindView(R.id.submit_btn)
    Button submit_btn;
    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;
    @BindView(R.id.hero_text)
    TextView hero_text;
    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    @BindView(R.id.action_close_section)
    RelativeLayout close_section;
    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    /**
     * Holds the result of Utils.getPhoneNumberInfo; element 0 becomes the field text and element 1
     * is appended after it.
     */
    private String[] phoneParts;

    /**
     * If the fragment has no arguments, these defaults survive the swallowed exception in
     * onCreateView.
     */
    private boolean updateMode = false;
    private boolean updateDeviceOnly = true;

    /**
     * true restores the idle state (progress bar hidden, submit button shown and enabled); false
     * swaps in the progress bar. Only R.id.submit_btn selects the pair, and any other id returns
     * without change.
     */
    private void setLoading(Boolean state, int resourceID) {
        Button btn;
        ProgressBar progressBar;
        if (state) {
            if (resourceID == R.id.submit_btn) {
                btn = submit_btn;
                progressBar = progressBar_submit;
            } else return;
            progressBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            btn.setEnabled(true);
            btn.setVisibility(View.VISIBLE);
        } else {
            if (resourceID == R.id.submit_btn) {
                btn = submit_btn;
                progressBar = progressBar_submit;
            } else return;
            progressBar.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
            btn.setEnabled(false);
            btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * phoneNumber is final so the success callback can hand the same value to
     * VerifyNumberFragment.setPendingPhoneNbr.
     */
    private void submitPhoneNumber(final String phoneNumber) {
        Sytalin.setPhoneNumber(getActivity().getApplicationContext(), phoneNumber)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        VerifyNumberFragment pendingFrag = new VerifyNumberFragment();
                        pendingFrag.setPendingPhoneNbr(phoneNumber);
                        // handle the updateMode here prior to pushing fragment to nav stack
                        if (updateMode) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(getString(R.string.phonenbr_update_key), true);
                            bundle.putBoolean(getString(R.string.phonenbr_update_device_only_key), updateDeviceOnly);
                            pendingFrag.setArguments(bundle);
                        } // end updateMode
                        pushFragmentListener.onPush(VerifyNumberFragment.class.getSimpleName(), pendingFrag);
                        // Restoring the button after the push leaves it enabled if this screen is
                        // shown again from the back stack.
                        setLoading(true, R.id.submit_btn);
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(final Sytalin.Error error) {
                ((RootActivity) getActivity()).setSdkErrorDialog(error);
                // After the SDK error dialog, the submit button is restored so the number can be
                // edited and sent again.
                setLoading(true, R.id.submit_btn);
            }
        });
    }

    private void checkPhoneNumber(String phoneNumber) {
        // Clearing the old error first means a valid retry leaves no stale message behind.
        ti_phonenumber.setErrorEnabled(false);

        // Empty input is rejected before reaching the SDK validator. A lone "+" still goes to
        // Sytalin.isValidPhoneNumber.
        if (!phoneNumber.isEmpty() && phoneNumber.length() != 0 && Sytalin.isValidPhoneNumber(phoneNumber))
            submitPhoneNumber(phoneNumber);
        else {
            // Invalid input must restore the button here, because no SDK callback will run to do
            // it.
            ti_phonenumber.setErrorEnabled(true);
            ti_phonenumber.requestFocus();
            ti_phonenumber.setError(getResources().getString(R.string.invalid_phonenmumber_entry));
            setLoading(true, R.id.submit_btn);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.submit_btn) {
                // Hiding the button before validation stops a second tap from starting another
                // submission while one is pending.
                setLoading(false, R.id.submit_btn);
                checkPhoneNumber(et_phonenumber.getText().toString());
            } else if (id == R.id.hero_text_option || id == R.id.action_close_section) {
                // The button is reset before leaving so the screen is idle if it is shown again.
                setLoading(true, R.id.submit_btn);
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Runs both when focus is gained and when it is lost. It clears any error and, if the field is
     * empty, inserts "+" with the cursor after it; that text already starts with '+', so
     * PhoneNumberWatcher leaves it unchanged.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ti_phonenumber.setErrorEnabled(false);
            String str = et_phonenumber.getText().toString();
            if (str.length() == 0) {
                et_phonenumber.setText("+" + str);
                Selection.setSelection(et_phonenumber.getText(), et_phonenumber.getText().length());
            }
        }
    };

    /**
     * Attached before any prefill in onCreateView, so prefilled text is also forced to begin with
     * '+'.
     */
    private class PhoneNumberWatcher implements TextWatcher {

        private final EditText editText;
        @SuppressWarnings("unused")
        private final int version;

        PhoneNumberWatcher(EditText editText) {
            this.editText = editText;
            version = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Calling setText here fires afterTextChanged again, but the second pass sees '+' first
         * and stops, so the recursion is only one level deep. Example: typing 4 into an empty
         * field gives "+4", and the cursor ends up after the 4.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            int length = editable.length();
            // An empty field is left alone, so deleting everything also removes the '+' until the
            // next focus change puts it back.
            if (length > 0) {
                if (editable.charAt(0) != '+') {
                    et_phonenumber.setText("+" + editable);
                    // setText replaces the whole content, so the cursor is placed at the end
                    // explicitly.
                    Selection.setSelection(et_phonenumber.getText(), et_phonenumber.getText().length());
                }
            }
        }
    }

    /**
     * Prefills only when READ_PHONE_STATE is granted and the line number is non-empty. Any
     * exception, including the one a null line number causes at length(), is swallowed and
     * abandons the prefill.
     */
    private void prefillFromDevice(){
        try {
            if(ActivityCompat.checkSelfPermission( getContext(), Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telMngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if(telMngr != null && telMngr.getLine1Number().length() > 0) {
                    phoneParts = Utils.getPhoneNumberInfo(telMngr.getLine1Number());
                    // Null or empty parts are skipped, so a result with only element 1 is appended
                    // to whatever text the field already holds.
                    if(phoneParts[0] != null && phoneParts[0].length() > 0) et_phonenumber.setText(phoneParts[0]);
                    if(phoneParts[1] != null && phoneParts[1].length() > 0) et_phonenumber.append(phoneParts[1]);
                }
            }
        } catch(Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A missing Bundle throws here and is ignored; a Bundle without the key yields false
            // from getBoolean.
            updateMode = getArguments().getBoolean(getString(R.string.phonenbr_update_key));
        } catch (Exception e) {
        }
        try {
            updateDeviceOnly = getArguments().getBoolean(getString(R.string.phonenbr_update_device_only_key));
        } catch (Exception e) {
        }

        View view;
        if (!updateMode) {
            view = inflater.inflate(R.layout.fragment_register_phone_manual, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_phone_manual, container, false);
        }

        ButterKnife.bind(this, view);

        if (!updateMode) {
            hero_text.setText(R.string.title_account_verify);
            hero_text_option.setText(R.string.title_back);
            hero_text_option.setOnClickListener(clickListener);
        } else {
            toolbar_overlay_title.setText(getString(R.string.title_update_phone_number));
            close_section.setOnClickListener(clickListener);
        }

        submit_btn.setOnClickListener(clickListener);
        et_phonenumber.setOnFocusChangeListener(focusListener);
        // The watcher must be in place before the prefill below, so that prefilled numbers also
        // get the '+' prefix.
        et_phonenumber.addTextChangedListener(new PhoneNumberWatcher(et_phonenumber));

        // Override the prefill with any AppRestrictions if applicable
        AppRestrictions appRestrictions = AppRestrictions.readRestrictions(view.getContext());
        // When both sources exist, only the restriction value is used and prefillFromDevice is not
        // called.
        if(appRestrictions != null && appRestrictions.getPrefilledPhonenumber() != null) {
            phoneParts = Utils.getPhoneNumberInfo(appRestrictions.getPrefilledPhonenumber());
            if(phoneParts[0] != null && phoneParts[0].length() > 0) et_phonenumber.setText(phoneParts[0]);
            if(phoneParts[1] != null && phoneParts[1].length() > 0) et_phonenumber.append(phoneParts[1]);
        } else {
            // prefill from OS
            prefillFromDevice();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
