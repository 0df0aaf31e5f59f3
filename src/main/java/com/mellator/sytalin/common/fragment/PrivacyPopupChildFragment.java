/*
 * Shows the privacy sheet's service switch and tracking-method row, filled from a Configuration
 * and an online flag that PrivacyPopupFragment hands in. onCreateView binds the views and draws
 * their state, from the configuration or, when offline or without one, from stored preferences,
 * and only then attaches the listeners. Flipping the switch or choosing in the
 * ChooseTrackingMethodFragment picker changes the shared configuration object in place and calls
 * saveConfiguration. saveConfiguration locks this page and the parent's close button until
 * Sytalin.setConfiguration answers. Success records analytics and preferences; failure puts back
 * the old value and calls setErrorDialog.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.adapters.TrackingMethodAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child page of the privacy sheet: the service switch and the tracking method picker. Each change
 * is sent through Sytalin.setConfiguration, and the controls stay locked until the result
 * arrives.
 */
public class PrivacyPopupChildFragment extends RootFragment {

    /**
     * Text for popup_title. It is set only through the private setArguments and written into the
     * view in onCreateView.
     */
    private String titleText;

    @BindView(R.id.location_accuracy_top)
    LinearLayout location_accuracy_top;
    @BindView(R.id.location_accuracy_selector)
    ImageView location_accuracy_selector;
    @BindView(R.id.location_accuracy_section)
    RelativeLayout location_accuracy_section;
    @BindView(R.id.switch_service)
    Switch sw_service;
    @BindView(R.id.popup_title)
    TextView popup_title;
    @BindView(R.id.selected_tracking_method)
    TextView selected_tracking_method;
    /**
     * Lock icon whose drawable encodes the service state and tracking method; during a save it is
     * hidden and the progress bar shows in its place.
     */
    @BindView(R.id.track_lock)
    ImageView track_lock;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Built in populateTrackingMethods during onCreateView; stays null before that, which the
     * accuracy click listener checks before opening the picker.
     */
    private TrackingMethodAdapter trackingMethodAdapter = null;
    /**
     * Methods the picker offers, in the fixed order PRECISE, CITY, SUBREGION, COUNTRY; DISABLED is
     * never added here.
     */
    private final ArrayList<Configuration.TrackingMethod> availableTrackingMethods = new ArrayList<>();

    /**
     * Last picker shown, kept so that an item click can dismiss it before saving.
     */
    ChooseTrackingMethodFragment chooseMethodFragment = null;


    /**
     * Owner sheet; saveConfiguration blocks its cancel and its close button while a save runs and
     * frees both in each callback.
     */
    private PrivacyPopupFragment parentFragment = null;
    /**
     * Shared object that the switch and picker listeners change in place before it is handed to
     * Sytalin.setConfiguration; null when the parent's load failed.
     */
    private Configuration configuration = null;
    /**
     * When false, updateViewState disables the controls and takes the icon from preferences
     * instead of the configuration.
     */
    private Boolean online = false;


    /**
     * Opens the tracking-method picker over the activity; nothing happens until the adapter
     * exists.
     */
    private View.OnClickListener locationAccuracyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (trackingMethodAdapter != null) {
                chooseMethodFragment = new ChooseTrackingMethodFragment().newInstance(trackingMethodAdapter);
                chooseMethodFragment.show(
                        getActivity().getSupportFragmentManager(),
                        chooseMethodFragment.getTag()
                );
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener serviceSwitchListener =  new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The new value is written into the configuration before the save, so the fail
            // callback can undo it by flipping it back.
            if(buttonView.getId() == R.id.switch_service){
                if (isChecked) {
                    configuration.mServiceEnabled = true;
                    // Only switching on can need the location disclosure; it is shown alongside
                    // the save, which starts either way.
                    checkLocationPermission();
                } else {
                    configuration.mServiceEnabled = false;
                }
                // The current method goes in as previousMethod only to fill the parameter; the
                // switch branch of the fail callback restores the flag and does not read it.
                saveConfiguration(true, configuration.mTrackingMethod);
            }
        }
    };

    /**
     * Runs the disclosure check only while a configuration exists and the service is enabled in
     * it.
     */
    private void checkLocationPermission() {
        if (configuration != null && configuration.mServiceEnabled) {
            showProminentDisclosure();
        }
    }

    /**
     * Shows the location disclosure when permissions are still missing.
     */
    private void showProminentDisclosure() {
        // Asks the SDK which permissions are missing and filters that list through Utils; the
        // disclosure opens only if anything remains after filtering.
        String[] nonGrantedPermissions = Utils.getSMSAndPhoneStateFilteredPermissions(Sytalin.getMissingPermissions(getContext()));
        if (nonGrantedPermissions.length > 0) {
            ProminentLocationDisclosureFragment prominentLocationDisclosureFragment =
                    new ProminentLocationDisclosureFragment().newInstance();
            prominentLocationDisclosureFragment.show(getActivity().getSupportFragmentManager(),
                    "prominent_location_disclosure");
        }
    }

    /**
     * Fills the picker first so the adapter exists whatever branch follows. Called before the
     * listeners are attached in onCreateView, so its setChecked calls do not trigger a save.
     */
    private void updateViewState(Context context) {
        // now populate the optional tracking methods
        populateTrackingMethods(context);

        // Offline or without a configuration, the switch and accuracy section are disabled, so
        // neither the switch listener nor the picker can be reached from them, and the icon comes
        // from stored preferences.
        if(!online || configuration == null) {
            sw_service.setEnabled(false);
            location_accuracy_section.setEnabled(false);
            location_accuracy_selector.setVisibility(View.GONE);
            updateTrackingIconFromPrefs();
        }else{
            updateTrackingIcon();
            ((SignedInActivity) getActivity()).updateTrackLock();
            // The accuracy row is shown and clickable only while the service is on.
            if (configuration.mServiceEnabled) {
                sw_service.setChecked(true);
                location_accuracy_section.setEnabled(true);
                location_accuracy_top.setVisibility(View.VISIBLE);
            } else {
                sw_service.setChecked(false);
                location_accuracy_section.setEnabled(false);
                location_accuracy_top.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Private overload taking objects, not Fragment.setArguments(Bundle); the values live only in
     * fields, so an instance the system recreates starts with them unset.
     */
    private void setArguments(PrivacyPopupFragment parentFragment, String titleText, Configuration configuration, Boolean online){
        this.parentFragment = parentFragment;
        this.titleText = titleText;
        this.configuration = configuration;
        this.online = online;

    }

    /**
     * The flag tells the two callers apart: true for a service switch change, false for a tracking
     * method change. previousMethod is the value the fail callback restores for a method change.
     */
    private void saveConfiguration(final Boolean enabled, final Configuration.TrackingMethod previousMethod){

        // Locks the sheet, the close button and both controls so no second change can start before
        // this one answers.
        parentFragment.setCancelable(false);
        parentFragment.close.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        track_lock.setVisibility(View.INVISIBLE);
        sw_service.setEnabled(false);
        location_accuracy_section.setEnabled(false);
        // For a method change the whole accuracy section is hidden until the SDK replies; both
        // callbacks show it again.
        if(!enabled) {
            location_accuracy_section.setVisibility(View.GONE);
        }

        Sytalin.setConfiguration(
                getActivity(),
                configuration)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // Switch change: the analytics event and the service preference record the
                        // new enabled flag.
                        if(enabled) {
                            JSONObject parameters = new JSONObject();
                            try {
                                parameters.put("enabled", configuration.mServiceEnabled);
                            } catch (JSONException | IllegalArgumentException e) {
                                Log.e("PrivacyPopupChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            }
                            Sytalin.addAnalytics(
                                    getActivity().getApplicationContext(), "profile.serviceswitch.changed", parameters);
                            Utils.saveBooleanToPref(getActivity(),
                                    getString(R.string.service_key),
                                    configuration.mServiceEnabled);
                        }else{
                            JSONObject parameters = new JSONObject();
                            // Method change: the exact-position flag is true only for PRECISE, so
                            // choosing CITY records enabled false and stores the name "CITY" under
                            // the tracking method key.
                            Boolean preciseTracking = false;
                            if(configuration.mTrackingMethod == Configuration.TrackingMethod.PRECISE){
                                preciseTracking = true;
                            }
                            try{
                                parameters.put("enabled", preciseTracking);
                            }catch (JSONException | IllegalArgumentException e){
                                Log.e("PrivacyPopupChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            }
                            Sytalin.addAnalytics(
                                    getActivity().getApplicationContext(), "profile.exactposition.changed", parameters);
                            Utils.saveBooleanToPref(getActivity(),
                                    getString(R.string.exact_positioning_key),
                                    preciseTracking);
                            // The stored enum name is what updateTrackingIconFromPrefs later
                            // matches when the page opens offline.
                            Utils.saveStringToPref(getActivity(),
                                    getString(R.string.tracking_method_key),
                                    configuration.mTrackingMethod.name());
                        }

                        ((SignedInActivity) getActivity()).updateTrackLock();
                        // Redraws the icon and row from the saved configuration, then releases
                        // every lock taken at the start of the save.
                        updateTrackingIcon();
                        if (configuration.mServiceEnabled) {
                            location_accuracy_top.setVisibility(View.VISIBLE);
                        } else {
                            location_accuracy_top.setVisibility(View.GONE);
                        }
                        parentFragment.setCancelable(true);
                        parentFragment.close.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        track_lock.setVisibility(View.VISIBLE);
                        sw_service.setEnabled(true);
                        location_accuracy_section.setEnabled(true);
                        location_accuracy_section.setVisibility(View.VISIBLE);
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                // The listener is detached while the switch is reset, otherwise setChecked would
                // fire it and start another save of the reverted value.
                sw_service.setOnCheckedChangeListener(null);
                if(enabled) {
                    // The switch listener already wrote the new value, so inverting it restores
                    // the old one; for example, switching on sets true, and a failure sets it back
                    // to false and unchecks the switch.
                    if (configuration.mServiceEnabled) {
                        configuration.mServiceEnabled = false;
                        sw_service.setChecked(false);
                    } else {
                        configuration.mServiceEnabled = true;
                        sw_service.setChecked(true);
                    }
                }else {
                    // Method change: the value from before the picker click goes back into the
                    // configuration.
                    configuration.mTrackingMethod = previousMethod;
                }
                sw_service.setOnCheckedChangeListener(serviceSwitchListener);

                // Releases the same locks as the done callback, then reports the SDK error message
                // to the user and the log.
                if (configuration.mServiceEnabled) {
                    location_accuracy_top.setVisibility(View.VISIBLE);
                } else {
                    location_accuracy_top.setVisibility(View.GONE);
                }
                parentFragment.setCancelable(true);
                parentFragment.close.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                track_lock.setVisibility(View.VISIBLE);
                sw_service.setEnabled(true);
                location_accuracy_section.setEnabled(true);
                location_accuracy_section.setVisibility(View.VISIBLE);

                setErrorDialog(error.getMessage(getActivity()));
                Log.e("PrivacyPopupChildF", "Sytalin setConfiguration failed with error: " + error.getMessage(getActivity()));
            }
        });
    }

    private void populateTrackingMethods(Context context){

        // Without a configuration every method except DISABLED is offered; otherwise each is added
        // only if mAllowedTrackingMethods contains it, in this fixed order regardless of the
        // array's own order.
        if(configuration == null) {
            availableTrackingMethods.add(Configuration.TrackingMethod.PRECISE);
            availableTrackingMethods.add(Configuration.TrackingMethod.CITY);
            availableTrackingMethods.add(Configuration.TrackingMethod.SUBREGION);
            availableTrackingMethods.add(Configuration.TrackingMethod.COUNTRY);
        }else{
            if(Arrays.asList(configuration.mAllowedTrackingMethods).contains(Configuration.TrackingMethod.PRECISE))
                availableTrackingMethods.add(Configuration.TrackingMethod.PRECISE);

            if(Arrays.asList(configuration.mAllowedTrackingMethods).contains(Configuration.TrackingMethod.CITY))
                availableTrackingMethods.add(Configuration.TrackingMethod.CITY);

            if(Arrays.asList(configuration.mAllowedTrackingMethods).contains(Configuration.TrackingMethod.SUBREGION))
                availableTrackingMethods.add(Configuration.TrackingMethod.SUBREGION);

            if(Arrays.asList(configuration.mAllowedTrackingMethods).contains(Configuration.TrackingMethod.COUNTRY))
                availableTrackingMethods.add(Configuration.TrackingMethod.COUNTRY);
        }

        // The adapter gets the same configuration object, which may be null.
        trackingMethodAdapter = new TrackingMethodAdapter(configuration, availableTrackingMethods, context);
        trackingMethodAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                final Configuration.TrackingMethod selectedTrackingMethod =
                        trackingMethodAdapter.getItem(position);

                // Dismisses the picker before saving so the locked page underneath shows the
                // progress.
                if (chooseMethodFragment != null) {
                    chooseMethodFragment.dismiss();
                }

                // Keeps the old method so saveConfiguration's fail callback can restore it after
                // the new one is written in.
                Configuration.TrackingMethod oldTrackingMethod = configuration.mTrackingMethod;
                configuration.mTrackingMethod = selectedTrackingMethod;
                saveConfiguration(false, oldTrackingMethod);
            }
        });

        trackingMethodAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an instance and fills its fields directly; nothing is placed in the fragment's
     * argument Bundle.
     */
    public static PrivacyPopupChildFragment newInstance(final PrivacyPopupFragment parentFragment, final String titleText, final Configuration configuration, final Boolean online){
        PrivacyPopupChildFragment privacyPopupChildFragment = new PrivacyPopupChildFragment();
        privacyPopupChildFragment.setArguments(parentFragment, titleText, configuration, online);
        return privacyPopupChildFragment;
    }

    private void updateTrackingIcon() {
        // Service off: only the icon turns red, and the method text keeps whatever it showed
        // before.
        if (!configuration.mServiceEnabled) {
            track_lock.setImageResource(R.drawable.track_lock_red);
        } else {
            // Each method maps to its own icon shade and title; a value outside these five leaves
            // both views untouched.
            switch (configuration.mTrackingMethod) {
                case DISABLED:
                    track_lock.setImageResource(R.drawable.track_lock_red);
                    selected_tracking_method.setText(R.string.tracking_method_disabled_title);
                    break;
                case COUNTRY:
                    track_lock.setImageResource(R.drawable.track_lock_dark_grey);
                    selected_tracking_method.setText(R.string.tracking_method_country_title);
                    break;
                case SUBREGION:
                    track_lock.setImageResource(R.drawable.track_lock_grey);
                    selected_tracking_method.setText(R.string.tracking_method_subregion_title);
                    break;
                case CITY:
                    track_lock.setImageResource(R.drawable.track_lock_light_blue);
                    selected_tracking_method.setText(R.string.tracking_method_city_title);
                    break;
                case PRECISE:
                    track_lock.setImageResource(R.drawable.track_lock_blue);
                    selected_tracking_method.setText(R.string.tracking_method_precise_title);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Same mapping as updateTrackingIcon, but from the service flag and the method name stored in
     * preferences.
     */
    private void updateTrackingIconFromPrefs(){

        if(!Utils.getBooleanFromPref(getActivity(), getString(R.string.service_key))){
            track_lock.setImageResource(R.drawable.track_lock_red);
        }else{
            if(Utils.getStringFromPref(getActivity(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.DISABLED.name())) {
                track_lock.setImageResource(R.drawable.track_lock_red);
                selected_tracking_method.setText(R.string.tracking_method_disabled_title);
            }else if(Utils.getStringFromPref(getActivity(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.COUNTRY.name())) {
                track_lock.setImageResource(R.drawable.track_lock_dark_grey);
                selected_tracking_method.setText(R.string.tracking_method_country_title);
            }else if(Utils.getStringFromPref(getActivity(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.SUBREGION.name())) {
                track_lock.setImageResource(R.drawable.track_lock_grey);
                selected_tracking_method.setText(R.string.tracking_method_subregion_title);
            }else if(Utils.getStringFromPref(getActivity(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.CITY.name())) {
                track_lock.setImageResource(R.drawable.track_lock_light_blue);
                selected_tracking_method.setText(R.string.tracking_method_city_title);
            }else if(Utils.getStringFromPref(getActivity(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.PRECISE.name())) {
                track_lock.setImageResource(R.drawable.track_lock_blue);
                selected_tracking_method.setText(R.string.tracking_method_precise_title);
            }else{
                track_lock.setImageResource(R.drawable.track_lock_grey);
                selected_tracking_method.setText("");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_popup_child, container, false);
        // Binding must come before any view use below, since the annotated fields are only
        // assigned here.
        ButterKnife.bind(this, view);

        popup_title.setText(titleText);

        updateViewState(view.getContext());

        // Listeners are attached after updateViewState so the initial setChecked does not count as
        // a user change.
        sw_service.setOnCheckedChangeListener(serviceSwitchListener);
        location_accuracy_section.setOnClickListener(locationAccuracyClickListener);

        return view;
    }

}
