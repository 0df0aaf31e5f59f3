/*
 * Builds a tabbed assistance dialog whose pages depend on a chain of asynchronous SDK calls.
 * onCreateView checks the static design list for a medical-POI mode and then posts
 * featuresRunnable, which runs loadFeatures to find out whether the RESOURCES feature is on. Next,
 * loadAssistanceInformation fetches contact data and the last known location; when resources are
 * on, loadResourcePages also fetches subscription metadata before setupPages adds the emergency,
 * location and, optionally, resources tabs. A failure to get features or metadata still leads to
 * setupPages, while a failure to get assistance information shows an error text instead. The
 * window captured in onAttach is used to set the assistance status bar color and to restore the
 * home colors on close or detach.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.SubscriptionMetaData;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class AssistanceFragment extends RootFragment {

    @BindView(R.id.close_section)
    RelativeLayout close_section;

    @BindView(R.id.progressbar)
    ProgressBar progressBar;
    @BindView(R.id.no_content)
    TextView no_content;
    @BindView(R.id.container)
    ViewPager viewPager;
    @BindView(R.id.assistance_tabs)
    TabLayout tabLayout;

    private PagerAdapter pagerAdapter;
    private Handler handler = null;
    /**
     * Set only by loadFeatures when a RESOURCES feature is returned; it decides both whether
     * metadata is fetched and whether the third tab is added.
     */
    private boolean hasResources = false;
    /**
     * Used once: setupPages clears it after jumping to the resources tab, so a later setupPages
     * call does not jump again.
     */
    private boolean selectResourcesTab = false;
    /**
     * Set in onCreateView from the design list and passed to the contact page built in setupPages.
     */
    private boolean hasMedicalPoi = false;
    /**
     * Kept in a field so the close button and onDetach can remove it from the handler if it has
     * not run yet.
     */
    private Runnable featuresRunnable = new Runnable() {
        @Override
        public void run() {
            loadFeatures();
        }
    };
    private Boolean useAssistanceTheme = false;
    /**
     * Static, so configure on any instance replaces the designs that every instance reads in
     * onCreateView.
     */
    private static SytalinPro.Design[] designs;
    private Window window = null;

    private void configure(final Boolean useAssistanceTheme, final SytalinPro.Design[] _designs, final boolean _selectResourcesTab) {
        this.useAssistanceTheme = useAssistanceTheme;
        designs = _designs;
        this.selectResourcesTab = _selectResourcesTab;
    }

    /**
     * On failure setupPages still runs, with null items, so the resources tab is still added and
     * shows its no-content text.
     */
    private void loadResourcePages(final AssistanceInformation[] informations, final Location location) {
        Sytalin.getSubscriptionMetaData(getActivity(), true).done(new DoneCallback<SubscriptionMetaData[]>() {
            @Override
            public void onDone(SubscriptionMetaData[] items) {
                AssistanceFragment.this.setupPages(informations, location, items);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                setupPages(informations, location, null);
                Log.e("Sytalin", "getSubscriptionMetaData: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Pages are added in a fixed order, emergency at index 0, location at 1 and resources at 2,
     * which is why selectTab(2) selects the resources page.
     */
    private void setupPages(final AssistanceInformation[] informations, final Location location, final SubscriptionMetaData[] items) {

        pagerAdapter.addFrag(new AssistanceChildContactFragment().newInstance(useAssistanceTheme, informations, hasMedicalPoi), getResources().getString(R.string.assistance_emergency));
        pagerAdapter.addFrag(new AssistanceChildLocationFragment().newInstance(useAssistanceTheme, location), getResources().getString(R.string.assistance_location));

        if (hasResources) {
            pagerAdapter.addFrag(new AssistanceChildResourcesFragment().newInstance(useAssistanceTheme, items), getResources().getString(R.string.assistance_my_pages));
        }
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(0);
        if (hasResources && selectResourcesTab == true) {
            selectResourcesTab = false;
            selectTab(2);
        }
        // Hides the progress bar that loadFeatures showed, once the pages are in place.
        progressBar.setVisibility(View.GONE);

        // Set the status bar if version is >= SDK 21
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && window != null) {
            window.setStatusBarColor(getResources().getColor(R.color.assistanceStatusBarColor));
        }
    }

    /**
     * Shows progress, then checks every returned feature; null or empty results leave hasResources
     * false. The chain moves on to loadAssistanceInformation on both success and failure.
     */
    private void loadFeatures() {
        progressBar.setVisibility(View.VISIBLE);
        //loop over features and check if 'resource' is set, if so, load
        SytalinPro.getFeatures(getActivity()).done(new DoneCallback<SytalinPro.Feature[]>() {
            @Override
            public void onDone(SytalinPro.Feature[] results) {
                if (results == null || results.length <= 0) {
                    // ignore
                } else {
                    for (SytalinPro.Feature feature : results) {
                        if (feature.mFeature == SytalinPro.FeatureType.RESOURCES) {
                            hasResources = true;
                        }
                    }
                }
                loadAssistanceInformation();
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                loadAssistanceInformation();
                Log.e("Sytalin", "getAppFeatures: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * On success the last known location is read and the chain branches on hasResources. On
     * failure the chain stops: the SDK error is shown as text, the progress bar is hidden, and no
     * tabs are added.
     */
    private void loadAssistanceInformation() {
        Sytalin.getAssistanceInformation(getActivity()).done(new DoneCallback<AssistanceInformation[]>() {
            @Override
            public void onDone(final AssistanceInformation[] informations) {

                Location location = Utils.getLastKnownLocation(getActivity().getApplicationContext());
                if (hasResources) {
                    loadResourcePages(informations, location);
                } else {
                    setupPages(informations, location, null);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getAssistanceInformation: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Moves the tab indicator and the ViewPager together so they show the same page.
     */
    void selectTab(final int id) {
        tabLayout.setScrollPosition(id, 0.0F, true);
        viewPager.setCurrentItem(id);
    }

    /**
     * Returns a new instance instead of this one, applying the assistance theme when asked and
     * storing the designs and tab choice through configure.
     */
    public AssistanceFragment newInstance(final boolean useAssistanceTheme, final SytalinPro.Design[] _designs, final boolean _selectResourcesTab) {
        final AssistanceFragment fragment = new AssistanceFragment();
        if (useAssistanceTheme) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }
        fragment.configure(useAssistanceTheme, _designs, _selectResourcesTab);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes every activity result on to each child fragment the child fragment manager holds
        // at that moment.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The activity window is kept for status bar changes in setupPages, onResume, the close
        // button and onDetach.
        window = activity.getWindow();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assistance, container, false);
        ButterKnife.bind(this, view);

        // Before dismissing, restores the status bar: on API 23 and up, a
        // status_bar_icons_tint_dark value of 1 selects dark icons and the light color, and any
        // other value clears the flags and uses the home color. It then removes any pending
        // featuresRunnable.
        close_section.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // Set the status bar back
                if (window != null) {
                    // Set the status bar if version is >= SDK 21
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
                    }

                    // Set the status bar icon if version is >= SDK 23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        View decorView = window.getDecorView();

                        if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
                        } else {
                            decorView.setSystemUiVisibility(0);
                            window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
                        }
                    }
                }
                // Remove runnable
                if (handler != null) {
                    handler.removeCallbacks(featuresRunnable);
                }
                dismiss();
            }

        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Picks the analytics event by comparing page titles: emergency sends
                // assistance.open, the resources page sends assistance.resource.open, and the
                // location page sends nothing.
                if (pagerAdapter.getPageTitle(position).equals(getResources().getString(R.string.assistance_emergency))) {
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.open", new JSONObject());
                } else if (pagerAdapter.getPageTitle(position).equals(getResources().getString(R.string.assistance_my_pages))) {
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.resource.open", new JSONObject());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Created here, before the chain starts, because setupPages adds pages to this adapter
        // when the async calls finish.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        // A MODE design whose data string is either "medicalpoi" or "medicalpoialerts" sets
        // hasMedicalPoi; nothing in this class sets it back to false.
        if (designs != null) {
            for (SytalinPro.Design design : designs) {
                Log.d("AssistanceFragment", design.toString());
                if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoi")) {
                    hasMedicalPoi = true;
                }
                if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoialerts")) {
                    hasMedicalPoi = true;
                }
            }
        }
        tabLayout.setupWithViewPager(viewPager);
        // Posting runs loadFeatures later on the handler's thread, after onCreateView has returned
        // the view, instead of inside this call.
        handler = new Handler();
        handler.post(featuresRunnable);
        return view;
    }

    @Override
    public void onDetach() {
        // Repeats the close button's status bar restore and runnable removal, so the home colors
        // come back however the fragment is removed.
        super.onDetach();
        // Set the status bar back
        if (window != null) {
            // Set the status bar if version is >= SDK 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
            }

            // Set the status bar icon if version is >= SDK 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();

                if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
                } else {
                    decorView.setSystemUiVisibility(0);
                    window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
                }
            }
        }
        // Remove runnable
        if (handler != null) {
            handler.removeCallbacks(featuresRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the assistance status bar color again each time the fragment resumes.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.assistanceStatusBarColor));
        }
    }
}
