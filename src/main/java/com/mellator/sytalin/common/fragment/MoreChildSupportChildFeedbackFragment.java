/*
 * Shows a support feedback form and hands the filled-in message to an e-mail app. newInstance
 * stores optional user details and the support address before the view exists. onCreateView then
 * pre-fills the contact fields from those details and sets up a subject spinner whose first entry
 * cannot be chosen. On submit, the form is checked for required fields and a recipient, an
 * analytics event is recorded, and an e-mail chooser opens with the chosen subject and a body
 * built from the fields plus app and device information.
 */
package com.mellator.sytalin.common.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.config.BuildConfigHelper;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.json.JSONObject;

/**
 * More Child support child  class to show the Support page.
 *
 */
public class MoreChildSupportChildFeedbackFragment extends RootFragment {

    /**
     * May be null, in which case the form starts empty.
     */
    SytalinPro.UserDetails userDetails;

    @BindView(R.id.support_childfeed_name)
    EditText name;
    @BindView(R.id.support_childfeed_email)
    EditText email;
    @BindView(R.id.support_childfeed_phonenumber)
    EditText phonenumber;
    @BindView(R.id.support_childfeed_company)
    EditText companyname;
    @BindView(R.id.support_childfeed_subscription)
    EditText subscriptionnumber;
    @BindView(R.id.support_childfeed_description)
    TextView description;
    @BindView(R.id.btn_support_confirm)
    Button submit;
    @BindView(R.id.spinner_support_subject)
    Spinner sp_subject;

    /**
     * Checked only on submit. A null or empty address blocks sending with an error dialog.
     */
    private String supportEmail = null;
    public static MoreChildSupportChildFeedbackFragment newInstance(SytalinPro.UserDetails details, String supportEmailAddress) {
        MoreChildSupportChildFeedbackFragment feedbackFragment = new MoreChildSupportChildFeedbackFragment();
        feedbackFragment.setDetails(details, supportEmailAddress);
        return feedbackFragment;
    }

    private void setDetails(SytalinPro.UserDetails details, String supportEmailAddress) {
        userDetails = details;
        supportEmail = supportEmailAddress;
    }

    /**
     * Assembles a labelled line for each form field plus the SDK registration ID, then the
     * description. An app-info block follows with the package name, the version name and code
     * joined by a dash, the Android release and the device maker and model.
     */
    private String buildFeedbackMessage() {
        String packageOnly = BuildConfigHelper.getPackageName(getActivity().getApplicationContext());
        // The cast assumes the VERSION_NAME build value is a String.
        String versionName = (String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "VERSION_NAME");
        int versionCode = BuildConfigHelper.getVersionCode(getActivity().getApplicationContext());
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;

        String textBody = getString(R.string.prompt_heading) + "\n\n";

        textBody += getString(R.string.prompt_mandatoryname) + ": " + name.getText().toString() + "\n";
        textBody += getString(R.string.prompt_mandatoryemail) + ": " + email.getText().toString() + "\n";
        textBody += getString(R.string.prompt_mandatoryphonenumber) + ": " + phonenumber.getText().toString() + "\n";
        textBody += getString(R.string.prompt_companyname) + ": " + companyname.getText().toString() + "\n";
        textBody += getString(R.string.prompt_subscription) + ": " + subscriptionnumber.getText().toString() + "\n";
        textBody += getString(R.string.prompt_uuid) + ": " + Sytalin.getRegistrationId(getActivity().getApplicationContext()) + "\n";
        textBody += getString(R.string.prompt_description) + ":\n" + description.getText().toString() + "\n";

        textBody += "\n\n" + getString(R.string.prompt_appinfo) + ":\n";

        textBody += packageOnly + " " + versionName + "-" + versionCode + "\n";
        textBody += "Android version: " + androidVersion + "\n";
        textBody += "Device: " + deviceManufacturer + " " + deviceModel + "\n";

        return textBody;
    }

    /**
     * Name, e-mail, phone and description must be non-empty, while company and subscription are
     * optional. The spinner must be past position 0, the hint entry. Text made only of spaces
     * counts as filled.
     */
    private boolean isFormComplete() {
        if ((name.getText().length() < 1) ||
            (email.getText().length() < 1) ||
            (phonenumber.getText().length() < 1) ||
            (description.getText().length() < 1) ||
            (sp_subject.getSelectedItemPosition() < 1)) {
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more_child_support_child_feedback, container, false);
        ButterKnife.bind(this, view);

        try {
            if (userDetails != null) {
                // String concatenation turns a null first name or surname into the text "null".
                name.setText(userDetails.mFirstName + " " + userDetails.mSurName);
                email.setText(userDetails.mEmail);
                phonenumber.setText(userDetails.mPhoneNumberMobile);
                subscriptionnumber.setText(userDetails.mSubscriptionId);
            }
        } catch (Exception ex) {
            // Prefilling the form is optional; ignore failures.
        }

        // Subject spinner; the first entry acts as a disabled hint.
        String[] subject_array = getResources().getStringArray(R.array.support_subject);
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_spinner_dropdown_item, subject_array) {
            /*
            Colors the first (hint) entry grey and the selectable entries black.
             */
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the disable item text color
                    // for instance, grey as hint text
                    tv.setTextColor(Color.GRAY);
                } else {
                    // Set item text color
                    // for instance, black
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }

            // Disabling position 0 stops the hint being picked from the dropdown. The spinner
            // still shows it at first, so isFormComplete rejects the form until the user chooses a
            // subject.
            @Override
            public boolean isEnabled(int position) {
                //If position = 0 then disable, else enable it.
                if (position == 0) {
                    return false;
                }
                return true;
            }

        };

        // Put the adapter to the spinner.
        sp_subject.setAdapter(adapter);
        // Set an action listener. In our case, nothing is done in this listener.
        sp_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tint the spinner background black.
        sp_subject.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

        // Click Method for Confirm Button.
        submit.setOnClickListener(new View.OnClickListener() {
            /**
             * Warns if mandatory fields are missing, warns if the support recipient is empty,
             * then opens an e-mail chooser with the feedback message.
             */
            @Override
            public void onClick(View v) {

                // The form check runs before the recipient check, so missing fields are reported
                // first.
                if (!isFormComplete()) {
                    setInfoDialog(getString(R.string.infodialog_title), getString(R.string.prompt_emptysupportmessage));
                    return;
                }
                if ((supportEmail == null) || (supportEmail.length() < 1)) {
                    setInfoDialog(getString(R.string.errordialog_title), getString(R.string.prompt_emptysupportrecipient));
                    return;
                }

                // The event is recorded before the chooser opens, so it counts even if the user
                // cancels or no mail app is installed.
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "support.case.submitted", new JSONObject());

                // SENDTO with a bare mailto: URI limits the chooser to e-mail apps. The recipient
                // travels in EXTRA_EMAIL rather than in the URI.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, sp_subject.getSelectedItem().toString());
                emailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackMessage());

                try {
                    // Started through the host activity, so the result for request code 1337 is
                    // delivered to that activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.chooser_title)), 1337);
                } catch (ActivityNotFoundException ex) {
                    // Do nothing
                }
            }
        });

        return view;
    }

    /**
     * This and the following lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
