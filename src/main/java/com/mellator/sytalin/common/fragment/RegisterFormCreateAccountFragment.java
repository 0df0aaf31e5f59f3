/*
 * Collects the account details step of registration (first name, last name, nationality and, when
 * the app allows it, a customer group), then creates the subscription account and stores those
 * details through the SDK. onCreateView binds the views and starts several independent async
 * loads: feature flags, which may fill the group spinner; field visibility; the criteria that
 * decide whether a skip link appears; and the nationality list. Submitting runs a chain of
 * callbacks, each started only from the previous one's success: validateAndProceed, createAccount,
 * updateUserDetailsAndSave, saveUserDetails, then a push to the next screen. The form values live
 * in the fragment's fields rather than being passed along the chain. The instance should come from
 * newInstance, because that is the only place email and password are set.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.NationalityRegistrationAdapter;
import com.mellator.sytalin.common.config.BuildConfigHelper;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.CustomerGroup;
import com.sytalin.sdk.Nationality;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every failure callback in the submit chain restores the submit button with
 * setSubmitLoading(true, ...) so the user can retry after the SDK error dialog.
 */
public class RegisterFormCreateAccountFragment extends RootFragment {

    //region Fields
    @BindView(R.id.register_form_fields)
    LinearLayout register_form_fields;

    @BindView(R.id.ti_firstname)
    TextInputLayout ti_firstname;
    @BindView(R.id.ti_lastname)
    TextInputLayout ti_lastname;
    @BindView(R.id.ti_country)
    TextInputLayout ti_country;
    @BindView(R.id.ti_group)
    TextInputLayout ti_group;
    @BindView(R.id.ti_group_section)
    RelativeLayout ti_group_section;

    @BindView(R.id.et_firstname)
    EditText et_firstname;
    @BindView(R.id.et_lastname)
    EditText et_lastname;
    @BindView(R.id.et_country)
    EditText et_country;
    @BindView(R.id.et_group)
    EditText et_group;

    @BindView(R.id.sp_country_spinner)
    Spinner sp_country_spinner;
    @BindView(R.id.sp_group_spinner)
    Spinner sp_group_spinner;

    @BindView(R.id.progressBar_load)
    ProgressBar progressBar_load;
    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;
    @BindView(R.id.submit_btn)
    Button submit_btn;
    @BindView(R.id.hero_text)
    TextView hero_text;
    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    /**
     * Email and password are only ever set by setFormData and are sent unchanged to
     * createSubscriptionAccount; email is also stored in prefs when verification is required.
     */
    private String email = "";
    private String password = "";
    private String firstName = "";
    private String lastName = "";
    /**
     * Holds the selected nationality's region description, not the text of et_country. It can come
     * from newInstance, from the debug default or from the spinner, and an empty string means
     * none.
     */
    private String country = "";
    /**
     * Stays empty unless the group spinner listener fires, and is passed as-is to
     * createSubscriptionAccount.
     */
    private String customerGroup = "";
    /**
     * Null until loadUserDetails succeeds; validateAndProceed treats null as every name field
     * being visible.
     */
    private SytalinPro.UserDetails userDetails = null;
    /**
     * Assigned in validateAndProceed's success callback, which is the only path that reaches
     * saveUserDetails, so it is set whenever saveUserDetails reads it.
     */
    private SytalinPro.RegistrationCriteria registrationCriteria;

    /**
     * Index 0 is a blank placeholder added in loadNationalities, so spinner position p is the SDK
     * array entry p - 1.
     */
    List<Nationality> nationalities = new ArrayList<>();

    //endregion

    //region OnClick and Change Listener
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The skip link shown for optional account info uses this same listener. It goes
            // through the same validation, which does not check the names unless the criteria are
            // MANDATORY.
            if (v.getId() == R.id.submit_btn || v.getId() == R.id.hero_text_option) {
                // Passing false shows the progress bar and hides and disables the button, which
                // blocks repeat submits until a callback restores it with true.
                setSubmitLoading(false, R.id.submit_btn);
                // The country comes from the field and not from et_country, which only ever holds
                // "" or a single space.
                validateAndProceed(et_firstname.getText().toString(), et_lastname.getText().toString(), country);
            }
        }
    };

    private AdapterView.OnItemSelectedListener countryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes nationalities directly because the adapter was built from that
            // same list, placeholder included.
            String name = nationalities.get(position).getRegionDescription();
            // The placeholder at position 0 has an empty description, so choosing it clears the
            // country.
            if (name.length() == 0) {
                country = "";
                et_country.setText("");
            } else {
                // et_country gets a single space instead of the name; the real value is kept in
                // country and the spinner displays it.
                et_country.setText(" ");
                country = name;
            }
            sp_country_spinner.setFocusable(true);
            sp_country_spinner.setFocusableInTouchMode(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Keeps et_country in step with whatever country already holds: empty if none, a space
            // otherwise.
            et_country.setText(country.length() == 0 ? "" : " ");
            sp_country_spinner.setFocusable(true);
            sp_country_spinner.setFocusableInTouchMode(true);
        }
    };

    private AdapterView.OnItemSelectedListener groupItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Any selection marks et_country's group counterpart as filled, because every item
            // here is a real group id.
            et_group.setText(" ");

            // The selected item is the group id string that loadCustomerGroups put into the
            // adapter.
            customerGroup = parent.getSelectedItem().toString();
            sp_group_spinner.setFocusable(true);
            sp_group_spinner.setFocusableInTouchMode(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            et_group.setText(" ");
            sp_group_spinner.setFocusable(true);
            sp_group_spinner.setFocusableInTouchMode(true);
        }
    };

    private View.OnFocusChangeListener clearErrorFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Runs on any focus change of either name field, gained or lost, and clears both name
            // errors.
            ti_firstname.setErrorEnabled(false);
            ti_lastname.setErrorEnabled(false);
        }
    };

    private View.OnFocusChangeListener spinnerFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Losing focus needs nothing; only gaining focus opens a dropdown.
            if (!b) {
                return;
            }
            Spinner controlToFocusOn = null;
            if (view.getId() == R.id.sp_country_spinner) {
                sp_country_spinner.requestFocus();
                controlToFocusOn = sp_country_spinner;
            } else if (view.getId() == R.id.sp_group_spinner) {
                sp_group_spinner.requestFocus();
                controlToFocusOn = sp_group_spinner;
            } else {
                return;
            }
            // performClick on a Spinner opens its dropdown, so moving focus onto either spinner
            // shows the choices at once.
            controlToFocusOn.performClick();
        }
    };
    //endregion

    //region Init and Load
    private void initLanguage() {
        // Both callbacks are empty, so the outcome is ignored and never blocks the registration
        // flow.
        Utils.setDefaultDynamicContentLanguage(getActivity().getApplicationContext(), null).
                done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean success) {
                    }
                }).
                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                    }
                });
    }

    private void loadUserDetails() {
        // The form stays hidden until the visibility flags are applied, so fields that end up
        // hidden are not shown first.
        register_form_fields.setVisibility(View.GONE);
        progressBar_load.setVisibility(View.VISIBLE);
        SytalinPro.getUserDetails(getActivity()).
                done(new DoneCallback<SytalinPro.UserDetails>() {
                    @Override
                    public void onDone(SytalinPro.UserDetails u) {
                        userDetails = u;
                        // Each hidden field is also skipped by the mandatory checks in
                        // validateAndProceed, which read the same flags from userDetails.
                        if (!u.mFirstNameVisible) {
                            ti_firstname.setVisibility(View.GONE);
                        }
                        if (!u.mSurNameVisible) {
                            ti_lastname.setVisibility(View.GONE);
                        }

                        if (!u.mNationalityVisible) {
                            ti_country.setVisibility(View.GONE);
                            sp_country_spinner.setVisibility(View.GONE);
                        }
                        progressBar_load.setVisibility(View.GONE);
                        register_form_fields.setVisibility(View.VISIBLE);
                    }
                }).

                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // On failure the whole form is shown and userDetails stays null, so
                        // validation then treats both name fields as visible and required.
                        progressBar_load.setVisibility(View.GONE);
                        register_form_fields.setVisibility(View.VISIBLE);
                        Log.e("Sytalin", "getUserDetails: " + error.getMessage(getActivity()));
                    }
                });

    }

    private void loadNationalities(Context context) {
        // Nationalities are always requested with the "en" language code.
        Sytalin.getAllNationalities(context, "en").
                done(new DoneCallback<Nationality[]>() {
                    @Override
                    public void onDone(Nationality[] n) {
                        if (n != null && n.length != 0) {
                            // A blank entry with empty strings goes first so the spinner can start
                            // with no country chosen.
                            Nationality firstItem = new Nationality("", "", null, null, null);
                            nationalities.clear();
                            nationalities.add(firstItem);
                            // Finds the preset country's position in the final list. For example,
                            // with n = [A, B, C] and country equal to B's description at i = 1,
                            // idx becomes 2, which is B in [blank, A, B, C]. With no match idx
                            // stays 0, and if descriptions repeat the last match wins.
                            int idx = 0;
                            for (int i = 0; i < n.length; i++) {
                                nationalities.add(n[i]);
                                if (n[i].getRegionDescription().equals(country)) {
                                    idx = i + 1;
                                }
                            }

                            NationalityRegistrationAdapter countryArrayAdapter
                                    = new NationalityRegistrationAdapter(context, R.layout.list_item_nationalities, R.id.nationality_item1, nationalities);
                            countryArrayAdapter.setDropDownViewResource(R.layout.list_item_nationalities_dropdown);
                            sp_country_spinner.setAdapter(countryArrayAdapter);
                            sp_country_spinner.setSelection(idx);
                            // The listener is attached after the selection is set; from then on,
                            // spinner selections update country.
                            sp_country_spinner.setOnItemSelectedListener(countryItemSelectedListener);
                        } else {
                            //set 'No Options available'
                            String spinnerPlaceholder = getString(R.string.spinner_no_countries);
                            String[] countries = new String[]{spinnerPlaceholder};
                            ArrayAdapter<String> countryArrayAdapter
                                    = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.spinner_item1, countries);

                            countryArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            sp_country_spinner.setAdapter(countryArrayAdapter);
                            // With no countries from the SDK, nothing can be picked, so any preset
                            // or debug country is dropped before it can be sent.
                            country = "";
                            int spinnerPos = countryArrayAdapter.getPosition(spinnerPlaceholder);
                            sp_country_spinner.setSelection(spinnerPos);
                            // The spinner is fully disabled and et_country is set to a space so
                            // the field counts as filled while showing the no-options text.
                            sp_country_spinner.setEnabled(false);
                            sp_country_spinner.setClickable(false);
                            sp_country_spinner.setFocusable(false);
                            sp_country_spinner.setFocusableInTouchMode(false);
                            et_country.setText(" ");
                        }
                    }
                }).

                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        // A failed load restores the submit button after the error dialog is
                        // shown.
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                });
    }

    private void saveUserDetails(SytalinPro.UserDetails details) {
        SytalinPro.setUserDetails(getActivity().getApplicationContext(), details).
                done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void v) {
                        // Records in prefs that the account details were saved.
                        Utils.saveBooleanToPref(getContext(), getString(R.string.account_info_key), true);
                        //NOTE: init language when data on Sytalin User is available.
                        initLanguage();
                        // Uses the criteria fetched during validation to decide whether email
                        // verification comes next.
                        if (registrationCriteria.mIsEmailValidationRequired) {
                            Utils.saveStringToPref(getActivity(),
                                    getString(R.string.useremail_key), email);
                            // The email is stored in prefs, and the verify screen is pushed onto
                            // the back stack.
                            pushFragmentListener.onPush(VerifyEmailFragment.class.getSimpleName(), new VerifyEmailFragment());
                        } else {
                            //skip verification as per app settings.
                            //save message 'do not need to verify email' here.
                            Utils.saveBooleanToPref(getActivity(), getString(R.string.skip_email_validation_key), true);
                            // Without verification the flow moves straight on to phone
                            // registration, with no back stack entry.
                            pushFragmentListener.onPushNoBackStack(new RegisterPhoneFragment());
                        }
                        // Restores the button before this screen is left, so it is usable if the
                        // user returns to it.
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                }).

                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                });
    }
    //endregion

    //region Public methods

    public static RegisterFormCreateAccountFragment newInstance(String email,
                                                                String password,
                                                                String firstName,
                                                                String lastName,
                                                                String country) {
        // The customer group is not passed in; it comes only from the group spinner.
        RegisterFormCreateAccountFragment fragment = new RegisterFormCreateAccountFragment();
        fragment.setFormData(email, password, firstName, lastName, country);
        return fragment;
    }
    //endregion

    //region Helpers
    private void setSubmitLoading(Boolean isLoading, int viewId) {
        // true hides the progress bar and shows an enabled submit button, and false does the
        // reverse. Any viewId other than submit_btn does nothing in either branch.
        if (isLoading) {
            if (viewId == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);

                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewId == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);

                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The name parameters shadow the fields of the same name, and the fields are only overwritten
     * once validation has passed.
     */
    private void validateAndProceed(String firstName, String lastName, String country) {
        ti_firstname.setErrorEnabled(false);
        ti_lastname.setErrorEnabled(false);

        // The criteria are fetched again on every submit rather than reused from onCreateView.
        SytalinPro.getRegistrationCriteria(getActivity().getApplicationContext()).
                done(new DoneCallback<SytalinPro.RegistrationCriteria>() {
                    @Override
                    public void onDone(SytalinPro.RegistrationCriteria registrationCriteria) {
                        RegisterFormCreateAccountFragment.this.registrationCriteria = registrationCriteria;
                        //If account data is optional go to next step.
                        //If account data is mandatory check if all field are valid.
                        if (registrationCriteria.mAccountInfo == SytalinPro.RegistrationCriteriaValue.MANDATORY) {

                            // A name is required only when it is visible or visibility is unknown.
                            // For example, if loadUserDetails failed, userDetails is null and an
                            // empty first name is rejected.
                            if ((userDetails == null || userDetails.mFirstNameVisible) && firstName.isEmpty()) {
                                ti_firstname.setErrorEnabled(true);
                                ti_firstname.requestFocus();
                                ti_firstname.setError(getResources().getString(R.string.invalid_firstname));
                                // Each early return restores the submit button, because no later
                                // callback will do it.
                                setSubmitLoading(true, R.id.submit_btn);
                                return;
                            }
                            if ((userDetails == null || userDetails.mSurNameVisible) && lastName.isEmpty()) {
                                ti_lastname.setErrorEnabled(true);
                                ti_lastname.requestFocus();
                                ti_lastname.setError(getResources().getString(R.string.invalid_lastname));
                                setSubmitLoading(true, R.id.submit_btn);
                                return;
                            }
                        }
                        // Stored in fields because updateUserDetailsAndSave reads them after the
                        // async account creation finishes.
                        RegisterFormCreateAccountFragment.this.firstName = firstName;
                        RegisterFormCreateAccountFragment.this.lastName = lastName;
                        createAccount();
                    }
                }).
                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                });

    }

    /**
     * Called only from newInstance, before the view exists, so onCreateView can prefill the fields
     * from these values.
     */
    private void setFormData(String email, String password, String firstName, String lastName, String country) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.country = country;
    }

    private void loadFeatures(Context context) {
        SytalinPro.getFeatures(context).
                done(new DoneCallback<SytalinPro.Feature[]>() {
                    @Override
                    public void onDone(SytalinPro.Feature[] features) {
                        // Looks through every feature; only PROFILE entries with non-empty data
                        // are parsed.
                        if (features != null && features.length > 0) {
                            for (int i = 0; i < features.length; i++) {
                                if (features[i].mFeature != SytalinPro.FeatureType.UNKNOWN) {
                                    if (features[i].mFeature == SytalinPro.FeatureType.PROFILE) {
                                        if (features[i].mData != null && features[i].mData.length() > 0) {
                                            try {
                                                JSONObject jObject = new JSONObject(features[i].mData);
                                                // getString throws JSONException when "editgroup" is
                                                // missing; that is caught and logged, and the group
                                                // section stays invisible.
                                                String feature = jObject.getString("editgroup");
                                                // Only the exact string "yes" enables group editing.
                                                // Several matching PROFILE entries would each call
                                                // loadCustomerGroups.
                                                if (feature.equals("yes")) {
                                                    loadCustomerGroups(context);
                                                }
                                            } catch (JSONException e) {
                                                Log.e("editgroup not allowed ", e.getMessage());
                                            }

                                        }
                                    }
                                }
                            }

                        }
                    }
                }).

                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        Log.e("Sytalin", "getAppFeatures: " + error.getMessage(context));
                    }
                });
    }

    private void loadCustomerGroups(Context context) {
        Sytalin.getAvailableCustomerGroups(context).
                done(new DoneCallback<CustomerGroup[]>() {
                    @Override
                    public void onDone(CustomerGroup[] c) {
                        // The section is shown even when the SDK returns no groups, so the
                        // disabled placeholder can be displayed.
                        ti_group_section.setVisibility(View.VISIBLE);
                        if (c != null && c.length != 0) {
                            String defaultGroup = "";
                            List<String> customerGroups = new ArrayList<>();
                            // Builds the list of group ids in SDK order; if several are marked
                            // default, the last one wins.
                            for (int i = 0; i < c.length; i++) {
                                String group = c[i].getCustomerGroupId();
                                Boolean isDefault = c[i].getIsDefault();
                                customerGroups.add(group);
                                if (isDefault) {
                                    defaultGroup = group;
                                }
                            }

                            ArrayAdapter<String> groupArrayAdapter
                                    = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.spinner_item1, customerGroups);
                            groupArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            sp_group_spinner.setAdapter(groupArrayAdapter);
                            int spinnerPos = 0;
                            // With no default group, the spinner stays at its first position,
                            // which is the first group id.
                            if(!(defaultGroup.equals(""))){
                                spinnerPos = groupArrayAdapter.getPosition(defaultGroup);
                                sp_group_spinner.setSelection(spinnerPos);
                            }
                            // Set after the adapter and selection, so the listener is what fills
                            // customerGroup.
                            sp_group_spinner.setOnItemSelectedListener(groupItemSelectedListener);
                        } else {
                            //set 'No Options available'
                            String spinnerPlaceholder = getString(R.string.spinner_no_groups);
                            // With no groups, a single placeholder is shown and the spinner is
                            // disabled; customerGroup keeps its earlier value, which is empty
                            // unless a group was chosen before.
                            String[] groups = new String[]{spinnerPlaceholder};
                            ArrayAdapter<String> groupArrayAdapter
                                    = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.spinner_item1, groups);

                            groupArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            sp_group_spinner.setAdapter(groupArrayAdapter);
                            int spinnerPos = groupArrayAdapter.getPosition(spinnerPlaceholder);
                            sp_group_spinner.setSelection(spinnerPos);
                            sp_group_spinner.setEnabled(false);
                            sp_group_spinner.setClickable(false);
                            sp_group_spinner.setFocusable(false);
                            sp_group_spinner.setFocusableInTouchMode(false);
                            et_group.setText(" ");
                        }
                    }
                }).

                fail(
                        new FailCallback<Sytalin.Error>() {
                            @Override
                            public void onFail(Sytalin.Error error) {
                                ((RootActivity) getActivity()).setSdkErrorDialog(error);
                                setSubmitLoading(true, R.id.submit_btn);
                            }
                        }
                );
    }

    private void createAccount() {
        String language;
        // Below API 24 the single configuration locale is used; from 24 on, the first entry of the
        // locale list is used. Both read system resources, so the device language is used and not
        // an app-level override, lowercased, for example "en".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            language = Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase();
        } else {
            language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage().toLowerCase();
        }

        //Create Sytalin User with customer group
        SytalinPro.createSubscriptionAccount(getActivity().getApplicationContext(), email, password, customerGroup, language).
                done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void v) {
                        //On success call to save details
                        updateUserDetailsAndSave();
                    }
                }).
                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                });
    }

    private void updateUserDetailsAndSave() {
        // create and save userdetails
        SytalinPro.getUserDetails(getActivity().getApplicationContext()).
                done(new DoneCallback<SytalinPro.UserDetails>() {
                    @Override
                    public void onDone(SytalinPro.UserDetails details) {
                        details.mFirstName = firstName;
                        details.mSurName = lastName;
                        // country holds the region description, or "" when none was chosen or no
                        // countries were available.
                        details.mCountry = country;
                        saveUserDetails(details);
                    }
                }).
                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        setSubmitLoading(true, R.id.submit_btn);
                    }
                });
    }
    //endRegion

    //region LifeCycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registerformcreateaccount, container, false);
        // Must run before any view field is used, including in the async callbacks started below.
        ButterKnife.bind(this, v);

        Context context = v.getContext();

        // Kept invisible, which still takes up layout space, until loadCustomerGroups shows it.
        ti_group_section.setVisibility(View.INVISIBLE);
        loadFeatures(context);

        hero_text.setText(R.string.title_account_details);

        loadUserDetails();

        SytalinPro.getRegistrationCriteria(v.getContext()).
                done(new DoneCallback<SytalinPro.RegistrationCriteria>() {
                    @Override
                    public void onDone(SytalinPro.RegistrationCriteria registrationCriteria) {
                        // Only when account info is optional does the second hero text become a
                        // skip link that runs the same submit path.
                        if (registrationCriteria.mAccountInfo == SytalinPro.RegistrationCriteriaValue.OPTIONAL) {
                            hero_text_option.setText(R.string.title_skip);
                            hero_text_option.setOnClickListener(submitClickListener);
                        }
                    }
                }).
                fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                    }
                });

        submit_btn.setOnClickListener(submitClickListener);

        // Prefills from the values given to newInstance, which are empty strings unless set there.
        et_firstname.setText(firstName);
        et_lastname.setText(lastName);

        // In debug builds, empty values are replaced with test values from the build config.
        if (BuildConfigHelper.getIsDebug(getActivity().getApplicationContext())) {
            //inject test user details.
            if (firstName.length() == 0) {
                et_firstname.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "firstname"));
            }

            if (lastName.length() == 0) {
                et_lastname.setText((String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "lastname"));
            }

            // The debug country must be set before loadNationalities runs below, so that the
            // spinner preselects it.
            if (country.length() == 0) {
                country = (String) BuildConfigHelper.getBuildConfigValue(getActivity().getApplicationContext(), "country");
            }
        }

        et_firstname.setOnFocusChangeListener(clearErrorFocusListener);
        et_lastname.setOnFocusChangeListener(clearErrorFocusListener);
        sp_country_spinner.setOnFocusChangeListener(spinnerFocusListener);
        sp_group_spinner.setOnFocusChangeListener(spinnerFocusListener);

        // Called last so that any preset or debug country is already in place when the list
        // arrives and idx is computed.
        loadNationalities(context);
        return v;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    //endRegion
}
