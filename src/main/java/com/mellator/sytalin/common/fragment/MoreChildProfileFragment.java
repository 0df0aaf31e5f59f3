/*
 * Builds a profile screen by chaining asynchronous SDK calls, each started from the previous one's
 * done callback. If a preset is set, it is applied first. The configuration is then read and saved
 * to preferences. Next come user details (unless hidden), the validated phone number, customer
 * groups and nationalities, and finally one account tab is added to the pager. Loading starts from
 * refreshRunnable, posted on a Handler once the views are bound, and onDetach removes it. A
 * failure in configuration, user details, groups or nationalities shows error text and stops the
 * chain; a failed phone-number lookup or preset apply does not.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.CustomerGroup;
import com.sytalin.sdk.Nationality;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildProfileFragment extends RootFragment {
    @BindView(R2.id.no_content)
    TextView no_content;
    @BindView(R2.id.toolbar)
    Toolbar mToolbar;
    @BindView(R2.id.toolbar_top_title)
    TextView toolbar_top_title;
    @BindView(R2.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R2.id.sliding_tabs_child)
    TabLayout tabLayout;
    @BindView(R2.id.viewpager_child)
    ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Created in onCreateView, so it stays null if the view was never built; onDetach checks for
     * that.
     */
    private Handler handler = null;
    /**
     * Only ever set to true, by loadProfile from preferences; it decides whether loadConfiguration
     * fetches user details.
     */
    private boolean hideUserDetails = false;
    /**
     * usePreset and presetConfiguration come only from setParams, and the preset path needs both:
     * usePreset true and a non-null configuration.
     */
    private boolean usePreset;
    private Configuration presetConfiguration = null;

    /**
     * Either outcome continues with loadConfiguration, so a rejected preset shows an error dialog
     * but the screen still loads whatever configuration the SDK currently holds.
     */
    private void configureSdk(Configuration configuration) {
        Sytalin.setConfiguration(getActivity(), configuration)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        loadConfiguration();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        setErrorDialog(error.getMessage(getActivity()));
                        progressBar.setVisibility(View.GONE);
                        Log.e("MoreChildProfileFrag","Sytalin setConfiguration failed with error: " + error.getMessage(getActivity()));
                        loadConfiguration();
                    }
                });
    }

    /**
     * A failed lookup is not fatal: the chain continues with an empty string, so later steps get
     * "" rather than null.
     */
    private void loadPhoneNumber(final Configuration configuration, final SytalinPro.UserDetails userDetails){
        Sytalin.getValidatedPhoneNumber(getActivity()).done(new DoneCallback<String>() {
            @Override
            public void onDone(final String phoneNumber) {
                loadCustomerGroups(configuration, userDetails, phoneNumber);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                loadCustomerGroups(configuration, userDetails, "");
            }
        });
    }

    /**
     * Unlike the phone step, a failure here ends the chain: error text replaces the content and
     * the progress bar is hidden.
     */
    private void loadCustomerGroups(final Configuration configuration, final SytalinPro.UserDetails userDetails, final String phoneNumber) {
        Sytalin.getAvailableCustomerGroups(getActivity()).done(new DoneCallback<CustomerGroup[]>() {
            @Override
            public void onDone(final CustomerGroup[] customerGroups) {
                loadNationalities(configuration, userDetails, phoneNumber, customerGroups);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), error));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getAvailableCustomerGroups: " + error.getMessage(getActivity()));
            }
        });
    }

    private void loadNationalities(final Configuration configuration, final SytalinPro.UserDetails userDetails, final String phoneNumber, final CustomerGroup[] customerGroups){
        Sytalin.getAllNationalities(getActivity(), "use_configuration_language").done(new DoneCallback<Nationality[]>() {
            @Override
            public void onDone(Nationality[] nationalities) {
                Nationality nationality = null;
                // The loop has no break, so the last match wins. If userDetails is null (hidden
                // details) or mCountry is empty, no entry matches and nationality stays null.
                // Example: two entries whose region description equals "X" with mCountry "X" yield
                // the second one.
                for (Nationality n : nationalities) {
                    if (userDetails != null && userDetails.mCountry != null && userDetails.mCountry.length() > 0 && n.getRegionDescription().equals(userDetails.mCountry)) {
                        nationality = n;
                    }
                }
                setSlidingTab(configuration, userDetails, nationalities, nationality, phoneNumber, customerGroups);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), error));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getNationalities: " + error.getMessage(getActivity()));
            }
        });
    }

    /**
     * Fetches user details only when they are not hidden, then hands them to the phone-number
     * step; failure stops the chain with an error.
     */
    private void loadUserDetails(final Configuration configuration) {
        SytalinPro.getUserDetails(getActivity()).done(new DoneCallback<SytalinPro.UserDetails>() {
            @Override
            public void onDone(final SytalinPro.UserDetails userDetails) {
                loadPhoneNumber(configuration, userDetails);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), error));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getUserDetails: " + error.getMessage(getActivity()));
            }
        });
    }

    /**
     * Shows the progress bar before any asynchronous work. The preset path returns early, so it
     * skips reading profile options and hideUserDetails keeps its current value.
     */
    private void loadProfile() {
        progressBar.setVisibility(View.VISIBLE);
        if (usePreset && presetConfiguration != null) {
            configureSdk(presetConfiguration);
            return;
        }

        // The profile-option preference holds a JSON string; a null or empty value skips parsing
        // and leaves hideUserDetails unchanged.
        String profileOptions = Utils.getStringFromPref(getActivity(), getActivity().getString(R.string.feature_profile_option_key));

        if (profileOptions != null && profileOptions.length() > 0) {
            JSONObject profileOptionsJson;
            try {
                profileOptionsJson = new JSONObject(profileOptions);

                // Example: {"hideUserDetails": true} sets the flag, while false or a missing key
                // leaves it as it was. A value getBoolean cannot convert throws JSONException,
                // which is only logged.
                if (profileOptionsJson.has("hideUserDetails")) {
                    if (profileOptionsJson.getBoolean("hideUserDetails")) {
                        hideUserDetails = true;
                    }
                }
            } catch (JSONException e) {
                Log.e("MoreChildProfileFrag","hideUserDetails not found " + e.getMessage());
            }
        }
        loadConfiguration();
    }

    /**
     * Stores three preferences from the fetched configuration before branching. The
     * exact-positioning flag is true only for the PRECISE tracking method, and the tracking method
     * is also saved by enum name.
     */
    private void loadConfiguration(){
        Sytalin.getConfiguration(getActivity())
                .done(new DoneCallback<Configuration>() {
                    @Override
                    public void onDone(Configuration result) {
                        Utils.saveBooleanToPref(getActivity(), getString(R.string.service_key), result.mServiceEnabled);
                        Utils.saveBooleanToPref(getActivity(), getString(R.string.exact_positioning_key), result.mTrackingMethod.equals(Configuration.TrackingMethod.PRECISE));
                        Utils.saveStringToPref(getActivity(), getString(R.string.tracking_method_key), result.mTrackingMethod.name());

                        if (!hideUserDetails)
                            loadUserDetails(result);
                        else {
                            // With details hidden, null user details flow through to
                            // setSlidingTab, so no nationality is preselected.
                            loadPhoneNumber(result, null);
                        }
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        no_content.setText(Utils.sdkErrorCodeToString(getActivity(), error));
                        no_content.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Log.e("Sytalin", "getConfiguration: " + error.getMessage(getActivity()));
                    }
                });
    }

    /**
     * An instance method, so the caller needs an existing instance. Its parameters live in fields
     * rather than an arguments Bundle, so a recreated fragment would not have them.
     */
    public MoreChildProfileFragment newInstance(boolean usePreset, Configuration presetConfiguration) {
        MoreChildProfileFragment moreChildProfileFragment = new MoreChildProfileFragment();
        moreChildProfileFragment.setParams(usePreset, presetConfiguration);
        return moreChildProfileFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is dismissed instead of loading, because its preset parameters were
        // not saved.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_profile, container, false);
        ButterKnife.bind(this, view);

        ((RootActivity) (getActivity())).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // pagerAdapter is assigned further down, but the adapter is only attached in
                // setSlidingTab, so it exists before any page can be selected. Pages are told
                // apart by comparing their titles with the header strings.
                if (pagerAdapter.getPageTitle(position).equals(getResources().getString(R.string.profile_account_header))) {
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.account.open", new JSONObject());
                } else if (pagerAdapter.getPageTitle(position).equals(getResources().getString(R.string.profile_privacy_header))) {
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.privacy.open", new JSONObject());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        toolbar_top_title.setText(R.string.profile_header);
        tabLayout.setupWithViewPager(viewPager);

        // load after the view has been set up
        handler = new Handler();
        // Posting defers loadProfile to a later turn of the main message loop, after onCreateView
        // has returned the bound view.
        handler.post(refreshRunnable);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses onDetach so a refresh still pending when state is saved is removed.
        onDetach();
    }

    public void setParams(boolean usePreset, Configuration presetConfiguration) {
        this.usePreset = usePreset;
        this.presetConfiguration = presetConfiguration;
    }

    /**
     * Adds the single account page, built from everything gathered by the chain. The account-open
     * event is logged here directly, since the first page is shown without the user selecting it.
     */
    public void setSlidingTab(Configuration configuration, SytalinPro.UserDetails userDetails, Nationality[] nationalities, Nationality nationality, String phoneNumber, CustomerGroup[] customerGroups) {
        pagerAdapter.addFrag(new MoreChildProfileChildAccountFragment().newInstance(configuration, userDetails, nationalities, nationality, phoneNumber, customerGroups), getResources().getString(R.string.profile_account_header));
        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.account.open", new JSONObject());

        viewPager.setAdapter(pagerAdapter);
        // Sets how many pages the pager keeps alive on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        progressBar.setVisibility(View.GONE);


    }

    /**
     * Each run calls loadProfile. It is posted once in onCreateView and removed in onDetach.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadProfile();
        }
    };
}
