/*
 * Shows and edits the profile of an account, built from user details, a configuration, nationality
 * and customer group arrays and a device phone number that setParams stores before the view is
 * created. onCreateView reads a JSON profile option from preferences to decide whether the
 * customer group may be edited and whether user details are hidden, then binds views and hides
 * sections. It fills each row with either its value or an "add" prompt. setupAdapters builds
 * picker lists for nationality, customer group, gender and custom fields; a pick saves through the
 * SDK asynchronously, then updateResidence, updateCustomerGroup or updateGender redraws the row.
 * rowClickListener opens an editor dialog for each row, or starts RegisterActivity for either
 * phone row.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RegisterActivity;
import com.mellator.sytalin.common.adapters.CustomerGroupAdapter;
import com.mellator.sytalin.common.adapters.GenderAdapter;
import com.mellator.sytalin.common.adapters.NationalityProfileAdapter;
import com.mellator.sytalin.common.adapters.ProfileCustomFieldsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.CustomerGroup;
import com.sytalin.sdk.Nationality;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildProfileChildAccountFragment extends RootFragment {

  /**
   * Holds mCustomerGroupId, which updateCustomerGroup displays and the customer group picker
   * overwrites and saves through the SDK.
   */
  private Configuration configuration = null;
  /**
   * Shared, mutable user record: the nationality and gender pickers change it in place before
   * saving, and the same object is handed to every editor dialog. When details are not hidden,
   * onCreateView needs it to be non-null.
   */
  private SytalinPro.UserDetails userDetails = null;
  private Nationality[] nationalities = null;
  /**
   * Drives the residence row in updateResidence; the nationality picker replaces it only after a
   * successful save.
   */
  private Nationality selectedNationality = null;
  private CustomerGroup[] customerGroups = null;
  @BindView(R.id.subid_section)
  LinearLayout subid_section;
  @BindView(R.id.email_section)
  LinearLayout email_section;
  @BindView(R.id.name_section)
  LinearLayout name_section;
  @BindView(R.id.password_section)
  LinearLayout password_section;
  @BindView(R.id.phone_section)
  LinearLayout phone_section;
  @BindView(R.id.address_section)
  LinearLayout address_section;
  @BindView(R.id.residence_section)
  LinearLayout residence_section;
  @BindView(R.id.work_section)
  LinearLayout work_section;
  @BindView(R.id.gender_section)
  LinearLayout gender_section;
  @BindView(R.id.passport_section)
  LinearLayout passport_section;
  @BindView(R.id.customergroup_section)
  LinearLayout customergroup_section;
  @BindView(R.id.my_subid)
  RelativeLayout my_subid; //user subscriptionId (e.g. email)
  @BindView(R.id.my_subid_title)
  TextView my_subid_title; //user subscriptionId (e.g. email)
  @BindView(R.id.my_email)
  RelativeLayout my_email; //user email address
  @BindView(R.id.my_email_title)
  TextView my_email_title; //user email address
  @BindView(R.id.my_name)
  RelativeLayout my_name; //user name
  @BindView(R.id.my_name_title)
  TextView my_name_title; //user name
  @BindView(R.id.my_name_top)
  TextView my_name_top; //user name
  @BindView(R.id.my_name_top_add)
  TextView my_name_top_add; //user name only add mode
  @BindView(R.id.my_password)
  RelativeLayout my_password; //user password
  @BindView(R.id.my_password_title)
  TextView my_password_title; //user password
  @BindView(R.id.my_user_phone)
  RelativeLayout my_user_phone; //user phone
  @BindView(R.id.my_user_phone_section)
  LinearLayout my_user_phone_section; //user phone section
  @BindView(R.id.my_user_phone_title)
  TextView my_user_phone_title; //user phone
  @BindView(R.id.my_user_phone_top_title)
  TextView my_user_phone_top_title; //user phone top title
  @BindView(R.id.my_address)
  RelativeLayout my_address; //user address
  @BindView(R.id.my_address_title)
  TextView my_address_title; //user address
  @BindView(R.id.my_address_top)
  TextView my_address_top; //user address
  @BindView(R.id.my_address_top_add)
  TextView my_address_top_add; //user address only add mode
  @BindView(R.id.my_residence)
  RelativeLayout my_residence; //user residence
  @BindView(R.id.my_residence_symbol)
  ImageView my_residence_symbol; //user residence symbol
  @BindView(R.id.my_residence_title)
  TextView my_residence_title; //user residence title
  @BindView(R.id.my_residence_top)
  TextView my_residence_top; //user residence
  @BindView(R.id.my_residence_top_add)
  TextView my_residence_top_add; //user residence only add mode
  @BindView(R.id.my_work)
  RelativeLayout my_work; //user work
  @BindView(R.id.my_work_title)
  TextView my_work_title; //user work
  @BindView(R.id.my_work_top)
  TextView my_work_top; //user work
  @BindView(R.id.my_work_top_add)
  TextView my_work_top_add; //user work only add mode
  @BindView(R.id.my_passport)
  RelativeLayout my_passport; //user passport
  @BindView(R.id.my_passport_title)
  TextView my_passport_title; //user passport
  @BindView(R.id.my_passport_top)
  TextView my_passport_top; //user passport
  @BindView(R.id.my_passport_top_add)
  TextView my_passport_top_add; //user passport only add mode
  @BindView(R.id.my_gender)
  RelativeLayout my_gender; //user gender
  @BindView(R.id.my_gender_title)
  TextView my_gender_title; //user gender
  @BindView(R.id.my_gender_top)
  TextView my_gender_top; //user gender
  @BindView(R.id.my_gender_top_add)
  TextView my_gender_top_add; //user gender only add mode
  @BindView(R.id.my_customergroup)
  RelativeLayout my_customergroup; //user customer group
  @BindView(R.id.my_customergroup_title)
  TextView my_customergroup_title; //user customer group
  @BindView(R.id.my_customergroup_top)
  TextView my_customergroup_top; //user customer group
  @BindView(R.id.my_customergroup_top_edit)
  TextView my_customergroup_top_edit; //user customer group
  @BindView(R.id.my_customergroup_section)
  LinearLayout my_customergroup_section; //user customer group
  @BindView(R.id.my_customergroup_top_section)
  RelativeLayout my_customergroup_top_section; //user customer group
  /**
   * Built in setupAdapters only when nationalities is non-null; while it is null, a click on the
   * residence row does nothing.
   */
  private NationalityProfileAdapter nationalityAdapter = null;
  /**
   * Backing list for nationalityAdapter, appended from the nationalities array in setupAdapters.
   */
  private final ArrayList<Nationality> nationalityList = new ArrayList<>();
  /**
   * Kept so that the nationality item click can close the picker dialog it was shown in.
   */
  ChooseNationalityFragment chooseNationalityFragment = null;
  /**
   * Display labels for male, female and other at indexes 0, 1 and 2, filled in onCreateView just
   * before setupAdapters copies them into genderList.
   */
  final String[] genderOptions = new String[3];
  private GenderAdapter genderAdapter = null;
  private final ArrayList<String> genderList = new ArrayList<>();
  ChooseGenderFragment chooseGenderFragment = null;
  /**
   * Replaced by setParams; it is compared with the account mobile number to decide whether one
   * combined phone row or two rows are shown.
   */
  private String devicePhone = "";
  @BindView(R.id.my_device_phone)
  RelativeLayout my_device_phone; //user device phone
  @BindView(R.id.my_device_phone_title)
  TextView my_device_phone_title; //user device phone
  @BindView(R.id.my_device_phone_section)
  LinearLayout my_device_phone_section;
  @BindView(R.id.my_device_phone_top)
  LinearLayout my_device_phone_top; //user device phone top section
  @BindView(R.id.my_device_phone_subtop)
  LinearLayout my_device_phone_subtop; //user device phone subtop section

  @BindView(R.id.progressBar_residence)
  ProgressBar progressBar_residence; //spinner residence
  @BindView(R.id.progressBar_customergroup)
  ProgressBar progressBar_customergroup; //spinner customergroup
  @BindView(R.id.progressBar_gender)
  ProgressBar progressBar_gender; //spinner gender
  private CustomerGroupAdapter customerGroupAdapter = null;
  private final ArrayList<CustomerGroup> customerGroupList = new ArrayList<>();
  /**
   * Copied from userDetails.mCustomUserFields in setParams; each element is one JSON object shown
   * as a row in customFieldsrecyclerView.
   */
  private JSONArray customFields = null;
  private ProfileCustomFieldsAdapter customFieldsAdapter = null;
  private final List<JSONObject> customFieldList = new ArrayList<JSONObject>();
  @BindView(R.id.customFieldsrecyclerView)
  RecyclerView customFieldsrecyclerView;
  ChooseCustomerGroupFragment chooseCustomerGroupFragment = null;
  /**
   * Set only when the profile option JSON has "editgroup" equal to "yes"; updateCustomerGroup
   * hides the whole customer group area otherwise.
   */
  private boolean editGroupAllowed = false;
  /**
   * Set from the "hideUserDetails" boolean of the profile option; when true, only the device phone
   * row stays usable.
   */
  private boolean userDetailsHidden = false;

  /**
   * Creates a fresh fragment rather than returning this one, and passes every argument through
   * setParams, so the values live in fields of the new instance.
   */
  public MoreChildProfileChildAccountFragment newInstance(Configuration configuration, SytalinPro.UserDetails userDetails, Nationality[] nationalities, Nationality selectedNationality, String devicePhone, CustomerGroup[] customerGroups) {
    MoreChildProfileChildAccountFragment fragment = new MoreChildProfileChildAccountFragment();
    fragment.setParams(configuration, userDetails, nationalities, selectedNationality, devicePhone, customerGroups);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The option is a JSON string kept in preferences under a key from string resources; null or
    // empty leaves both flags false.
    String profileOption = Utils.getStringFromPref(getContext(), getContext().getString(R.string.feature_profile_option_key));
    if(profileOption != null && profileOption.length() > 0){
      // Two separate try blocks so that one missing key does not stop the other from being read:
      // for {"hideUserDetails":true}, getString("editgroup") throws and is logged,
      // editGroupAllowed stays false, and the second block still sets userDetailsHidden.
      try {
        JSONObject jsonObject = new JSONObject(profileOption);
        String editgroup = jsonObject.getString("editgroup");
        if(editgroup.equals("yes"))
          editGroupAllowed = true;
      }
      catch (JSONException ex){
        Log.e("MoreChildProfChildAccF", "editgroup not allowed "+ex.getMessage());
      }
      try {
        JSONObject jsonObject = new JSONObject(profileOption);
        // The has check lets an absent key leave the flag false without logging; getBoolean still
        // throws if the value is not a boolean.
        if(jsonObject.has("hideUserDetails")) {
          Boolean hide = jsonObject.getBoolean("hideUserDetails");
          if(hide)
            userDetailsHidden = true;
        }
      }
      catch (JSONException ex){
        Log.e("MoreChildProfChildAccF", "hideUserDetails not found "+ex.getMessage());
      }
    }
    // Inflate the layout for this fragment
    View viewRoot = inflater.inflate(R.layout.fragment_more_child_profile_child_account, container, false);
    // Binding has to come after inflation and before any bound view is used below.
    ButterKnife.bind(this, viewRoot);

    // Hidden mode removes every user-detail section and the custom field list;
    // my_device_phone_section is left visible.
    if(userDetailsHidden){
      subid_section.setVisibility(View.GONE);
      email_section.setVisibility(View.GONE);
      name_section.setVisibility(View.GONE);
      password_section.setVisibility(View.GONE);
      my_user_phone_section.setVisibility(View.GONE);
      address_section.setVisibility(View.GONE);
      residence_section.setVisibility(View.GONE);
      work_section.setVisibility(View.GONE);
      customergroup_section.setVisibility(View.GONE);
      passport_section.setVisibility(View.GONE);
      gender_section.setVisibility(View.GONE);
      customFieldsrecyclerView.setVisibility(View.GONE);
    }
    else {
      // A section is hidden only when every field in it is flagged invisible, so the address
      // section stays if any one of its six parts is visible.
      if(!userDetails.mEmailVisible)
        email_section.setVisibility(View.GONE);
      if(!userDetails.mFirstNameVisible && !userDetails.mSurNameVisible)
        name_section.setVisibility(View.GONE);
      if(!userDetails.mPhoneNumberMobileVisible)
        phone_section.setVisibility(View.GONE);
      if(!userDetails.mAddressLine1Visible && !userDetails.mAddressLine2Visible && !userDetails.mAddressLine3Visible && !userDetails.mZipCodeVisible && !userDetails.mCityVisible && !userDetails.mStateVisible)
        address_section.setVisibility(View.GONE);
      if(!userDetails.mNationalityVisible)
        residence_section.setVisibility(View.GONE);
      if(!userDetails.mJobTitleVisible && !userDetails.mGroupNameVisible && !userDetails.mDepartmentVisible && !userDetails.mLineManagerVisible)
        work_section.setVisibility(View.GONE);
      if(!userDetails.mPassportNumberVisible)
        passport_section.setVisibility(View.GONE);
      if(!userDetails.mGenderVisible)
        gender_section.setVisibility(View.GONE);
    }

    if (!userDetailsHidden) {
      // Exact string match: when the device number equals the account mobile number, the device
      // rows are hidden and the user phone row is retitled as covering both.
      if (devicePhone.equals(userDetails.mPhoneNumberMobile)) {
        my_device_phone_top.setVisibility(View.GONE);
        my_device_phone_subtop.setVisibility(View.GONE);
        my_user_phone_top_title.setText(R.string.profile_user_and_device_phone);
        my_user_phone.setOnClickListener(rowClickListener);
        if (userDetails.mPhoneNumberMobile == null || userDetails.mPhoneNumberMobile.equals(""))
          my_user_phone_title.setText(R.string.profile_no_device_phone_set);
        else
          my_user_phone_title.setText(userDetails.mPhoneNumberMobile);
      } else {
        // Numbers differ, so both rows are shown, each clickable, and only the device row gets the
        // "not set" text when empty.
        my_user_phone.setOnClickListener(rowClickListener);
        my_device_phone.setOnClickListener(rowClickListener);
        my_user_phone_title.setText(userDetails.mPhoneNumberMobile);
        if (devicePhone == null || devicePhone.equals(""))
          my_device_phone_title.setText(R.string.profile_no_device_phone_set);
        else
          my_device_phone_title.setText(devicePhone);
      }
      // Password row has no value to show; it only opens the password dialog.
      my_password.setOnClickListener(rowClickListener);
      // Labels have to be in place before setupAdapters, which copies genderOptions into the
      // gender list.
      genderOptions[0] = getContext().getString(R.string.profile_text_gender_male);
      genderOptions[1] = getContext().getString(R.string.profile_text_gender_female);
      genderOptions[2] = getContext().getString(R.string.profile_text_gender_other);
      setupAdapters();
      my_subid_title.setText(userDetails.mSubscriptionId);
      my_email_title.setText(userDetails.mEmail);
      // First name is followed by a space and then the surname; the trim below removes the space
      // when only one part shows, e.g. first name "Ann" with surname hidden gives "Ann " and then
      // "Ann".
      String fullname = "";
      if(userDetails.mFirstNameVisible)
         fullname = userDetails.mFirstName+" ";
      if(userDetails.mSurNameVisible)
          fullname = fullname + userDetails.mSurName;
      // With a value, the value row is clickable and the "add" prompt is hidden; with none, the
      // value row is removed and the header alone opens the editor.
      if(fullname.trim().length() > 0) {
        my_name_title.setText(fullname.trim());
        my_name_top_add.setVisibility(View.GONE);
        my_name.setOnClickListener(rowClickListener);
      }
      else{
        my_name_top.setOnClickListener(rowClickListener);
        my_name.setVisibility(View.GONE);
      }
      // Each visible part that is non-empty is followed by a newline; the state goes last with
      // none, and trim drops any trailing newline. E.g. line one "1 Main St", empty line two, city
      // "Leeds", state hidden gives "1 Main St\nLeeds\n", shown as "1 Main St\nLeeds".
      String addressFull = "";
      if(userDetails.mAddressLine1Visible)
        addressFull = addressFull + userDetails.mAddressLine1+((userDetails.mAddressLine1.length()>0)? "\n" : "");
      if(userDetails.mAddressLine2Visible)
        addressFull = addressFull + userDetails.mAddressLine2+((userDetails.mAddressLine2.length()>0)? "\n" : "");
      if(userDetails.mAddressLine3Visible)
        addressFull = addressFull + userDetails.mAddressLine3+((userDetails.mAddressLine3.length()>0)? "\n" : "");
      if(userDetails.mZipCodeVisible)
        addressFull = addressFull + userDetails.mZipCode+((userDetails.mZipCode.length()>0)? "\n" : "");
      if(userDetails.mCityVisible)
        addressFull = addressFull + userDetails.mCity+((userDetails.mCity.length()>0)? "\n" : "");
      if(userDetails.mStateVisible)
          addressFull = addressFull + userDetails.mState;
      if(addressFull.trim().length()>0) {
        my_address_title.setText(addressFull.trim());
        my_address_top_add.setVisibility(View.GONE);
        my_address.setOnClickListener(rowClickListener);
      }
      else{
        my_address_top.setOnClickListener(rowClickListener);
        my_address.setVisibility(View.GONE);
      }
      // Same joining rule as the address: job title, group name and department each end with a
      // newline when non-empty, and the line manager comes last.
      String workFull = "";
      if(userDetails.mJobTitleVisible)
        workFull = workFull + userDetails.mJobTitle+((userDetails.mJobTitle.length()>0)? "\n" : "");
      if(userDetails.mGroupNameVisible)
        workFull = workFull + userDetails.mGroupName+((userDetails.mGroupName.length()>0)? "\n" : "");
      if(userDetails.mDepartmentVisible)
        workFull = workFull + userDetails.mDepartment+((userDetails.mDepartment.length()>0)? "\n" : "");
      if(userDetails.mLineManagerVisible)
          workFull = workFull + userDetails.mLineManager;
      if (workFull.trim().length() > 0) {
        my_work_title.setText(workFull.trim());
        my_work_top_add.setVisibility(View.GONE);
        my_work.setOnClickListener(rowClickListener);
      } else {
        my_work_top.setOnClickListener(rowClickListener);
        my_work.setVisibility(View.GONE);
      }
      // Passport number is read without checking its visibility flag; an invisible flag has
      // already hidden the whole passport section.
      String passportNb = userDetails.mPassportNumber;
      if(passportNb.trim().length() > 0) {
        my_passport_title.setText(passportNb.trim());
        my_passport_top_add.setVisibility(View.GONE);
        my_passport.setOnClickListener(rowClickListener);
      }
      else{
        my_passport_top.setOnClickListener(rowClickListener);
        my_passport.setVisibility(View.GONE);
      }
      // Each helper decides between the value row and the "add" prompt and attaches the click
      // listener for its row.
      updateGender();
      updateResidence();
      updateCustomerGroup();
    }
    else{
      // In hidden mode the device phone is the only row given a listener and a value.
      my_device_phone.setOnClickListener(rowClickListener);
      if (devicePhone == null || devicePhone.equals(""))
        my_device_phone_title.setText(R.string.profile_no_device_phone_set);
      else
        my_device_phone_title.setText(devicePhone);
    }
    // When the resource integer is 1, the identity and phone sections are hidden last, overriding
    // whatever the code above made visible.
    if(getResources().getInteger(R.integer.vision_profile_details) == 1){
      subid_section.setVisibility(View.GONE);
      email_section.setVisibility(View.GONE);
      password_section.setVisibility(View.GONE);
      my_user_phone_section.setVisibility(View.GONE);
      my_device_phone_section.setVisibility(View.GONE);
    }
    return viewRoot;
  }

  /**
   * Builds up to four adapters, each only when its source is non-null; each item click saves or
   * edits one field, and the three picker clicks redraw their row when the save succeeds.
   */
  private void setupAdapters(){
    if(nationalities != null){
      for (Nationality nationality : nationalities) {
        nationalityList.add(nationality);
      }
      // Set up adapter
      nationalityAdapter = new NationalityProfileAdapter(nationalityList, getActivity().getApplicationContext());
      // add listener to update settings with chosen nationality
      nationalityAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void setOnItemClick(final View view, final int position) {
          progressBar_residence.setVisibility(View.VISIBLE);
          my_residence_symbol.setVisibility(View.GONE);
          my_residence_title.setVisibility(View.GONE);
          // mCountry is set on the shared userDetails before the save starts, so the object holds
          // the new value whatever the save result.
          userDetails.mCountry = nationalityAdapter.getItem(position).getRegionDescription();
          SytalinPro.setUserDetails(getActivity(), userDetails).done(new DoneCallback<Void>() {
            public void onDone(Void result) {
              // Fragment may have been detached by the time the save completes; in that case the
              // callback returns before touching views.
              if (getActivity() == null)
                return;
              Sytalin.addAnalytics(getActivity().getApplicationContext(),"profile.info.changed", new JSONObject());
              // Only on success does the residence row take the new nationality; on failure it
              // keeps the previous one and an error dialog is shown.
              selectedNationality = nationalityAdapter.getItem(position);
              updateResidence();
              view.refreshDrawableState();
              progressBar_residence.setVisibility(View.GONE);
              my_residence_symbol.setVisibility(View.VISIBLE);
              my_residence_title.setVisibility(View.VISIBLE);
            }
          }).fail(new FailCallback<Sytalin.Error>() {
            public void onFail(Sytalin.Error e) {
              setErrorDialog(e.getMessage(getActivity()));
              Log.e("MoreChildProfChildAccF", "SytalinPro setUserDetails failed with error: " + e.getMessage(getActivity()));
              progressBar_residence.setVisibility(View.GONE);
              my_residence_symbol.setVisibility(View.VISIBLE);
              my_residence_title.setVisibility(View.VISIBLE);
            }
          });
          if(chooseNationalityFragment != null) {
            chooseNationalityFragment.dismiss();
          }
        }
      });
      nationalityAdapter.notifyDataSetChanged();
    }
    if(customerGroups != null){

      // Default group is placed at index 0 and the others keep their order, e.g. [A, B(default),
      // C] becomes [B, A, C]; with several defaults, the last one found ends up first.
      for (CustomerGroup group : customerGroups) {
        if(group.getIsDefault())
          customerGroupList.add(0, group);
        else
          customerGroupList.add(group);
      }
      // Set up adapter
      customerGroupAdapter = new CustomerGroupAdapter(customerGroupList, getActivity().getApplicationContext());
      // add listener to save the chosen customer group in the configuration
      customerGroupAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void setOnItemClick(final View view, final int position) {
          progressBar_customergroup.setVisibility(View.VISIBLE);
          my_customergroup_title.setVisibility(View.GONE);
          // Group id goes into the shared configuration before setConfiguration runs, then
          // updateCustomerGroup redraws from that field on success.
          configuration.mCustomerGroupId = customerGroupAdapter.getItem(position).getCustomerGroupId();
          Sytalin.setConfiguration(getActivity(), configuration).done(new DoneCallback<Void>() {
            public void onDone(Void result) {
              Sytalin.addAnalytics(getActivity().getApplicationContext(),"profile.info.changed", new JSONObject());
              updateCustomerGroup();
              view.refreshDrawableState();
              progressBar_customergroup.setVisibility(View.GONE);
              my_customergroup_title.setVisibility(View.VISIBLE);
            }
          }).fail(new FailCallback<Sytalin.Error>() {
            public void onFail(Sytalin.Error e) {
              setErrorDialog(e.getMessage(getActivity()));
              Log.e("MoreChildProfChildAccF", "Sytalin setConfiguration failed with error: " + e.getMessage(getActivity()));
              progressBar_customergroup.setVisibility(View.GONE);
              my_customergroup_title.setVisibility(View.VISIBLE);
            }
          });
          if(chooseCustomerGroupFragment != null) {
            chooseCustomerGroupFragment.dismiss();
          }
        }
      });
      customerGroupAdapter.notifyDataSetChanged();
    }
    if(genderOptions != null){
      for (String gender : genderOptions) {
        genderList.add(gender);
      }
      // Set up adapter
      genderAdapter = new GenderAdapter(genderList, getActivity().getApplicationContext());
      // add listener to update settings with chosen gender
      genderAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void setOnItemClick(final View view, final int position) {
          progressBar_gender.setVisibility(View.VISIBLE);
          my_gender_title.setVisibility(View.GONE);
          // Maps the chosen display label back to the stored gender value; a label matching none
          // of the three leaves mGender unchanged.
          if (genderAdapter.getItem(position).equals(getContext().getString(R.string.profile_text_gender_male)))
           userDetails.mGender = getContext().getString(R.string.gender_male);
          else if (genderAdapter.getItem(position).equals(getContext().getString(R.string.profile_text_gender_female)))
            userDetails.mGender = getContext().getString(R.string.gender_female);
          else if (genderAdapter.getItem(position).equals(getContext().getString(R.string.profile_text_gender_other)))
            userDetails.mGender = getContext().getString(R.string.gender_other);
          // Same save pattern as nationality: the spinner hides the title until the SDK call
          // resolves, and success redraws through updateGender.
          SytalinPro.setUserDetails(getActivity(), userDetails).done(new DoneCallback<Void>() {
            public void onDone(Void result) {
              Sytalin.addAnalytics(getActivity().getApplicationContext(),"profile.info.changed", new JSONObject());
              updateGender();
              view.refreshDrawableState();
              progressBar_gender.setVisibility(View.GONE);
              my_gender_title.setVisibility(View.VISIBLE);
            }
          }).fail(new FailCallback<Sytalin.Error>() {
            public void onFail(Sytalin.Error e) {
              setErrorDialog(e.getMessage(getActivity()));
              Log.e("MoreChildProfChildAccF", "SytalinPro setUserDetails failed with error: " + e.getMessage(getActivity()));
              progressBar_gender.setVisibility(View.GONE);
              my_gender_title.setVisibility(View.VISIBLE);
            }
          });
          if(chooseGenderFragment != null) {
            chooseGenderFragment.dismiss();
          }
        }
      });
      genderAdapter.notifyDataSetChanged();
    }
    if(customFields != null){
      try {
        // A JSONException ends the loop early; the objects read before it stay in the list and the
        // adapter is still built.
        for (int i=0; i<customFields.length();i++) {
          JSONObject jsonObject = customFields.getJSONObject(i);
          customFieldList.add(jsonObject);
        }
      } catch (JSONException e) {
        Log.e("MoreChildProfChildAccF",e.getMessage()+"\n"+Log.getStackTraceString(e));
      }
      // Set up adapter
      customFieldsAdapter = new ProfileCustomFieldsAdapter(customFieldList, getActivity().getApplicationContext());
      // Custom fields use a vertical list with a linear layout manager, unlike the other pickers,
      // which are shown in dialogs.
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
      customFieldsrecyclerView.setLayoutManager(mLayoutManager);
      customFieldsrecyclerView.setAdapter(customFieldsAdapter);
      // add listener to open the editor for the chosen custom field
      customFieldsAdapter.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void setOnItemClick(final View view, final int position) {
          JSONObject jsonObject = customFieldsAdapter.getItem(position);
          // Opens an editor dialog for the tapped field, passing the shared userDetails and that
          // field's JSON object.
          MoreChildProfileChildAccountUpdateCustomFieldFragment profileChildAccountUpdateCustomFieldFragment = new MoreChildProfileChildAccountUpdateCustomFieldFragment().newInstance(userDetails, jsonObject);
          profileChildAccountUpdateCustomFieldFragment.show(getActivity().getSupportFragmentManager(), profileChildAccountUpdateCustomFieldFragment.getTag());
        }
      });
      customFieldsAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Shows the localized label for the stored gender value, or the raw value when it matches none
   * of the three; an empty value shows the "add" prompt instead.
   */
  private void updateGender() {
    // mGender must be non-null here, since trim is called on it.
    String userGender = userDetails.mGender.trim();
    if (userGender.length() > 0) {
      if (userGender.equals(getContext().getString(R.string.gender_male)))
        my_gender_title.setText(getContext().getString(R.string.profile_text_gender_male));
      else if (userGender.equals(getContext().getString(R.string.gender_female)))
        my_gender_title.setText(getContext().getString(R.string.profile_text_gender_female));
      else if (userGender.equals(getContext().getString(R.string.gender_other)))
        my_gender_title.setText(getContext().getString(R.string.profile_text_gender_other));
      else
        my_gender_title.setText(userGender);
      my_gender_top_add.setVisibility(View.GONE);
      my_gender.setVisibility(View.VISIBLE);
      my_gender.setOnClickListener(rowClickListener);
    } else {
      my_gender_top.setOnClickListener(rowClickListener);
      my_gender_top_add.setVisibility(View.VISIBLE);
      my_gender.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the translated name of selectedNationality, with its flag when one is available; a null
   * nationality or a blank name falls back to the "add" prompt.
   */
  private void updateResidence(){
      if(selectedNationality != null){
        String nat = selectedNationality.getTranslatedDescription();
        if (nat.trim().length() > 0) {
          Bitmap symbol = selectedNationality.getFlag();
          // A null flag leaves whatever image the symbol view held before.
          if(symbol != null){
            my_residence_symbol.setImageBitmap(symbol);
          }
          my_residence_title.setText(nat.trim());
          my_residence_top_add.setVisibility(View.GONE);
          my_residence.setVisibility(View.VISIBLE);
          my_residence.setOnClickListener(rowClickListener);
        } else {
          my_residence_top.setOnClickListener(rowClickListener);
          my_residence_top_add.setVisibility(View.VISIBLE);
          my_residence.setVisibility(View.GONE);
        }
      }
      else {
        my_residence_top.setOnClickListener(rowClickListener);
        my_residence_top_add.setVisibility(View.VISIBLE);
        my_residence.setVisibility(View.GONE);
      }
  }

  /**
   * Shows the raw mCustomerGroupId text as the row title; editGroupAllowed decides whether the
   * customer group sections are visible at all, with or without a value.
   */
  private void updateCustomerGroup(){
    String customerGroupName = configuration.mCustomerGroupId;
    if(customerGroupName.trim().length() > 0){
      my_customergroup_title.setText(customerGroupName.trim());
      my_customergroup_top_edit.setVisibility(View.GONE);
      my_customergroup.setVisibility(View.VISIBLE);
      if(editGroupAllowed){
        my_customergroup.setOnClickListener(rowClickListener);
        my_customergroup_top_section.setVisibility(View.VISIBLE);
        my_customergroup_section.setVisibility(View.VISIBLE);
      }
      else{
        // Without edit permission the sections are hidden even when a group is set.
        my_customergroup_top_section.setVisibility(View.GONE);
        my_customergroup_section.setVisibility(View.GONE);
      }
    }
    else{
      my_customergroup.setVisibility(View.GONE);
      if(editGroupAllowed) {
        my_customergroup_top.setOnClickListener(rowClickListener);
        my_customergroup_top_section.setVisibility(View.VISIBLE);
        my_customergroup_section.setVisibility(View.VISIBLE);
        my_customergroup_top_edit.setVisibility(View.VISIBLE);
      }
      else{
        my_customergroup_top_section.setVisibility(View.GONE);
        my_customergroup_section.setVisibility(View.GONE);
        my_customergroup_top_edit.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Dispatches on the clicked view's id: name, address, work and passport rows open editor
   * dialogs; residence, customer group and gender open pickers only when their adapter exists.
   */
  private View.OnClickListener rowClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if(v.getId() == R.id.my_name || v.getId() == R.id.my_name_top) {
        MoreChildProfileChildAccountUpdateNameFragment profilechildAccountUpdateNameFragment = new MoreChildProfileChildAccountUpdateNameFragment().newInstance(userDetails);
        profilechildAccountUpdateNameFragment.show(getActivity().getSupportFragmentManager(), profilechildAccountUpdateNameFragment.getTag());
      }
      else if(v.getId() == R.id.my_password) {
          MoreChildProfileChildAccountUpdatePasswordFragment profilechildAccountUpdatePasswordFragment = new MoreChildProfileChildAccountUpdatePasswordFragment().newInstance();
          profilechildAccountUpdatePasswordFragment.show(getActivity().getSupportFragmentManager(), profilechildAccountUpdatePasswordFragment.getTag());
      }
      else if(v.getId() == R.id.my_address || v.getId() == R.id.my_address_top){
        MoreChildProfileChildAccountUpdateAddressFragment profileChildAccountUpdateAddressFragment = new MoreChildProfileChildAccountUpdateAddressFragment().newInstance(userDetails);
        profileChildAccountUpdateAddressFragment.show(getActivity().getSupportFragmentManager(), profileChildAccountUpdateAddressFragment.getTag());
      }
      else if(v.getId() == R.id.my_residence || v.getId() == R.id.my_residence_top) {
        if(nationalityAdapter != null) {
          chooseNationalityFragment = new ChooseNationalityFragment().newInstance(nationalityAdapter);
          chooseNationalityFragment.show(getActivity().getSupportFragmentManager(), chooseNationalityFragment.getTag());
        }
      }
      else if(v.getId() == R.id.my_user_phone) {
        Intent intent = new Intent(getActivity().getApplicationContext(), RegisterActivity.class);
        // Start registration activity to update the user's mobile number.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Action code 5 is sent for the user phone row and 8 for the device phone row;
        // RegisterActivity reads it from the "RegistrationAction" extra.
        intent.putExtra("RegistrationAction", 5);
        startActivity(intent);
        // Hosting activity is finished after the registration activity is started in a new task.
        getActivity().finish();
      }
      else if(v.getId() == R.id.my_device_phone) {
          Intent intent = new Intent(getActivity().getApplicationContext(), RegisterActivity.class);
          // Start registration activity to update the device phone number.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("RegistrationAction", 8);
          startActivity(intent);
          getActivity().finish();
      }
      else if(v.getId() == R.id.my_work || v.getId() == R.id.my_work_top){
        MoreChildProfileChildAccountUpdateWorkFragment profileChildAccountUpdateWorkFragment = new MoreChildProfileChildAccountUpdateWorkFragment().newInstance(userDetails);
        profileChildAccountUpdateWorkFragment.show(getActivity().getSupportFragmentManager(), profileChildAccountUpdateWorkFragment.getTag());
      }
      else if(v.getId() == R.id.my_customergroup || v.getId() == R.id.my_customergroup_top) {
        if(customerGroupAdapter != null) {
          chooseCustomerGroupFragment = new ChooseCustomerGroupFragment().newInstance(customerGroupAdapter);
          chooseCustomerGroupFragment.show(getActivity().getSupportFragmentManager(), chooseCustomerGroupFragment.getTag());
        }
      }
      else if(v.getId() == R.id.my_passport || v.getId() == R.id.my_passport_top){
        MoreChildProfileChildAccountUpdatePassportNumberFragment profileChildAccountUpdatePassportNumberFragment = new MoreChildProfileChildAccountUpdatePassportNumberFragment().newInstance(userDetails);
        profileChildAccountUpdatePassportNumberFragment.show(getActivity().getSupportFragmentManager(), profileChildAccountUpdatePassportNumberFragment.getTag());
      }
      else if(v.getId() == R.id.my_gender || v.getId() == R.id.my_gender_top){
        if(genderAdapter != null) {
          chooseGenderFragment = new ChooseGenderFragment().newInstance(genderAdapter);
          chooseGenderFragment.show(getActivity().getSupportFragmentManager(), chooseGenderFragment.getTag());
        }
      }
    }
  };

  /**
   * Stores the arguments in fields; customFields is taken from userDetails only when userDetails
   * is non-null, otherwise it stays null and setupAdapters skips the custom field list.
   */
  public void setParams(Configuration configuration, SytalinPro.UserDetails userDetails, Nationality[] nationalities, Nationality selectedNationality, String devicePhone, CustomerGroup[] customerGroups) {
    this.configuration = configuration;
    this.userDetails = userDetails;
    this.nationalities = nationalities;
    this.selectedNationality = selectedNationality;
    this.devicePhone = devicePhone;
    this.customerGroups = customerGroups;
    if (this.userDetails != null)
      this.customFields = userDetails.mCustomUserFields;
  }
}
