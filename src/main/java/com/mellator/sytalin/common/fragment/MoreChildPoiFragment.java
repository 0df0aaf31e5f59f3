/*
 * Builds a providers screen with up to two pages, a medical list and an accommodation list, and
 * picks which pages to show from feature settings fetched at load time. Loading is a chain of
 * asynchronous steps, started once from onCreateView through a posted task. loadFeatures sets the
 * two enabled flags, fetchMedicalPois and fetchAccommodationPois each query points of interest
 * near the last known location, loadRegions fetches the region map, and populateTabs adds the
 * pages to the pager. Every step moves on to the next after both success and failure, passing null
 * for whatever it could not get, so each run ends in populateTabs and hides the progress bar. The
 * filter button and its dialogs find the current page by comparing page titles with the two header
 * strings.
 */
package com.mellator.sytalin.common.fragment;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.mellator.sytalin.pinkerton.R;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.PointOfInterest;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildPoiFragment extends RootFragment {
    private PagerAdapter pagerAdapter;
    /**
     * Both flags start false and are only ever set to true, by loadFeatures, before the fetch
     * chain reads them. A page is added only if its flag is set, so with neither flag the pager
     * stays empty.
     */
    private boolean medicalEnabled = false;
    private boolean accommodationEnabled = false;
    private Handler handler = null;
    private Location currentLocation = null;
    /**
     * Posted once from onCreateView, so loading starts after the view has been inflated and bound.
     * onDetach removes it if it has not run yet.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            startLoading();
        }
    };
    /**
     * Set only through setOptions, not through fragment arguments, so an instance recreated by the
     * system starts with both values false. fromMenu is passed on to each child page.
     */
    private Boolean fromMenu = false;
    private Boolean showClose = false;

    @BindView(R.id.action_back)
    ImageView action_back;

    @BindView(R.id.action_filter)
    ImageView action_filter;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.tabs)
    TabLayout tabLayout;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    @BindView(R.id.no_content)
    TextView no_content;

    /**
     * First fetch step. Whatever happens here, control reaches fetchAccommodationPois or
     * loadRegions, so populateTabs is always reached.
     */
    private void fetchMedicalPois() {
        if (!medicalEnabled) {
            fetchAccommodationPois(null);
            return;
        }

        currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());

        // Without a location the chain skips the accommodation fetch as well and goes straight to
        // loadRegions with no data for either list.
        if (currentLocation == null) {
            Log.e("MoreChildPoiFragment", "Could not find current location.");
            setInfoDialog(getString(R.string.title_providers), getString(R.string.no_current_location_available));
            loadRegions(null, null);
            return;
        }

        // Used when the stored preference is missing, empty or not an integer. For example, a
        // stored "20000" gives 20000, while "abc" is logged and leaves 50000.
        int distance = 50000;

        String distanceStr = Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.poi_seekbar_distance_key));
        if (distanceStr != null && distanceStr.length() > 0) {
            try {
                distance = Integer.parseInt(distanceStr);
            } catch (NumberFormatException e) {
                Log.e("MoreChildPoiFragment", "Parse string to int error : " + e);
            }
        }

        // Medical means hospitals and doctor clinics. Both outcomes pass on to the accommodation
        // step, with null for the medical list on failure.
        Sytalin.getPointsOfInterest(
                getActivity(),
                new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOSPITAL, PointOfInterest.PointOfInterestType.DOCTOR_CLINIC},
                currentLocation,
                distance
        ).done(new DoneCallback<PointOfInterest[]>() {

            @Override
            public void onDone(PointOfInterest[] pois) {
                fetchAccommodationPois(pois);
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            @Override
            public void onFail(Sytalin.Error e) {
                fetchAccommodationPois(null);
            }
        });
    }

    /**
     * Called on a throwaway instance and returns a new fragment configured by setOptions. Only
     * when fromMenu is true is the custom theme style applied.
     */
    public MoreChildPoiFragment newInstance(boolean fromMenu, boolean showClose) {
        MoreChildPoiFragment fragment = new MoreChildPoiFragment();
        fragment.setOptions(fromMenu, showClose);
        if (fromMenu) {
            fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        }
        return fragment;
    }

    private void setOptions(Boolean fromMenu, boolean showClose) {
        this.fromMenu = fromMenu;
        this.showClose = showClose;
    }

    /**
     * Second fetch step. It carries the medical result through unchanged, so loadRegions receives
     * both lists.
     */
    private void fetchAccommodationPois(final PointOfInterest[] medicalPois) {
        if (!accommodationEnabled) {
            loadRegions(medicalPois, null);
            return;
        }

        currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());

        // A missing location here still keeps any medical result that was already fetched.
        if (currentLocation == null) {
            Log.e("MoreChildPoiFragment", "Could not find current location.");
            setInfoDialog(getString(R.string.title_providers), getString(R.string.no_current_location_available));
            loadRegions(medicalPois, null);
            return;
        }

        // Same preference parsing as the medical step, with its own key and a default of 250000.
        int distance = 250000;

        String distanceStr = Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.poi_accommodation_seekbar_distance_key));
        if (distanceStr != null && distanceStr.length() > 0) {
            try {
                distance = Integer.parseInt(distanceStr);
            } catch (NumberFormatException e) {
                Log.e("MoreChildPoiFragment", "Parse string to int error : " + e);
            }
        }

        Sytalin.getPointsOfInterest(
                getActivity(),
                new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOTEL},
                currentLocation,
                distance
        ).done(new DoneCallback<PointOfInterest[]>() {

            @Override
            public void onDone(PointOfInterest[] pois) {
                loadRegions(medicalPois, pois);
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            @Override
            public void onFail(Sytalin.Error e) {
                loadRegions(medicalPois, null);
            }
        });
    }

    /**
     * Last asynchronous step. A null or empty region map and a failed request both reach
     * populateTabs with null regions.
     */
    private void loadRegions(final PointOfInterest[] medicalPois, final PointOfInterest[] accommodationPois) {
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language")
                .done(new DoneCallback<LinkedHashMap<String, String>>() {

                    @Override
                    public void onDone(final LinkedHashMap<String, String> regions) {
                        if (regions != null && regions.size() > 0) {
                            populateTabs(medicalPois, accommodationPois, regions);
                        } else {
                            populateTabs(medicalPois, accommodationPois, null);
                        }
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {

                    @Override
                    public void onFail(Sytalin.Error error) {
                        populateTabs(medicalPois, accommodationPois, null);
                    }
                });
    }

    /**
     * Adds pages in a fixed order, medical first and then accommodation, each created with the
     * shared region map, or null for it.
     */
    private void populateTabs(PointOfInterest[] medicalPois, PointOfInterest[] accommodationPois, LinkedHashMap<String, String> regions) {

        // The tab strip is shown only when there are at least two pages. With one page or none it
        // stays hidden.
        tabLayout.setVisibility(View.GONE);
        if (medicalEnabled) {
            this.pagerAdapter.addFrag(new MoreChildPoiChildPoisMedicalFragment().newInstance(fromMenu, medicalPois, regions), getString(R.string.medical_header));
        }
        if (accommodationEnabled) {
            this.pagerAdapter.addFrag(new MoreChildPoiChildPoisAccommodationFragment().newInstance(fromMenu, accommodationPois, regions), getString(R.string.title_accommodation));
        }
        if(this.pagerAdapter.getCount() > 1){
            tabLayout.setVisibility(View.VISIBLE);
        }


        // Setting the adapter here, after all pages are added, means the pager is first shown with
        // its final page list.
        viewPager.setAdapter(this.pagerAdapter);
        // ViewPager raises values below 1 to its default of 1, so neighbouring pages are still
        // kept loaded.
        viewPager.setOffscreenPageLimit(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Entry point of the load chain, run by refreshTask. The progress bar shown here is hidden
     * again only at the end of populateTabs.
     */
    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loadFeatures();
    }

    private void loadFeatures() {
        SytalinPro.getFeatures(getActivity())
                .done(new DoneCallback<SytalinPro.Feature[]>() {

                    @Override
                    public void onDone(SytalinPro.Feature[] features) {

                        // Scans every feature. A POI feature can enable either list and a MEDICAL
                        // feature can enable only the medical list. For example, POI data
                        // {"showAccommodation":true} together with MEDICAL data
                        // {"showPOIMedical":true} enables both pages.
                        if(features != null && features.length > 0){
                            for (SytalinPro.Feature feature : features) {
                                if (feature.mFeature == SytalinPro.FeatureType.POI) {
                                    if (feature.mData != null && feature.mData.length() > 0) {
                                        try {
                                            JSONObject data = new JSONObject(feature.mData);
                                            if (data.has("showMedical")) {
                                                if (Boolean.valueOf(data.getBoolean("showMedical"))) {
                                                    medicalEnabled = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.e("MoreChildPoiFragment", "poi showMedical not parseble" + e.getMessage());
                                        }
                                        // The data is parsed again in its own try block, so a bad
                                        // showMedical value does not stop showAccommodation from
                                        // being read.
                                        try {
                                            JSONObject data = new JSONObject(feature.mData);
                                            if (data.has("showAccommodation")) {
                                                if (Boolean.valueOf(data.getBoolean("showAccommodation"))) {
                                                    accommodationEnabled = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.e("MoreChildPoiFragment", "poi showAccommodation not parseble" + e.getMessage());
                                        }
                                    }
                                } else if (feature.mFeature == SytalinPro.FeatureType.MEDICAL) {
                                    if (feature.mData != null && feature.mData.length() > 0) {
                                        try {
                                            JSONObject data = new JSONObject(feature.mData);
                                            if (data.has("showPOIMedical")) {
                                                if (Boolean.valueOf(data.getBoolean("showPOIMedical"))) {
                                                    medicalEnabled = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.e("MoreChildPoiFragment", "poi showMedical not parseble" + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }

                        // Runs after all features have been read, so the fetch chain sees the
                        // final flag values.
                        fetchMedicalPois();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {

                    @Override
                    public void onFail(Sytalin.Error error) {
                        // On failure the flags keep their current values. On a first load both are
                        // false, which leads to an empty pager.
                        fetchMedicalPois();
                        Log.e("Sytalin", "getAppFeatures: " + error.getMessage(getActivity()));
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_more_child_medical,
                container,
                false
        );

        ButterKnife.bind(this, view);

        // The back button is wired only when showClose is set, and it closes this fragment instead
        // of navigating back.
        if(this.showClose) {
            this.action_back.setVisibility(View.VISIBLE);
            this.action_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);

        // Chooses the filter dialog by the title of the current page. On dismiss, each page with
        // the matching title reloads its list through refresh(true).
        this.action_filter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // With no pages there is nothing to filter, so the click does nothing.
                if(pagerAdapter.getCount() > 0) {
                    if (pagerAdapter.getPageTitle(viewPager.getCurrentItem()).equals(getResources().getString(R.string.medical_header))) {
                        PoiMedicalFilterFragment filter = new PoiMedicalFilterFragment().newInstance();
                        filter.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                for(int i=0;i<pagerAdapter.getCount();i++) {
                                    if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.medical_header))) {
                                        ((MoreChildPoiChildPoisMedicalFragment) pagerAdapter.getItem(i)).refresh(true);
                                    }
                                }
                            }
                        });
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.filter.open", new JSONObject());
                        filter.show(getActivity().getSupportFragmentManager(), "filter");
                    }else if (pagerAdapter.getPageTitle(viewPager.getCurrentItem()).equals(getResources().getString(R.string.title_accommodation))) {
                        PoiAccommodationFilterFragment filter = new PoiAccommodationFilterFragment().newInstance();
                        filter.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                for(int i=0;i<pagerAdapter.getCount();i++) {
                                    if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.title_accommodation))) {
                                        ((MoreChildPoiChildPoisAccommodationFragment) pagerAdapter.getItem(i)).refresh(true);
                                    }
                                }
                            }
                        });
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.filter.open", new JSONObject());
                        filter.show(getActivity().getSupportFragmentManager(), "filter");
                    }
                }
            }
        });

        // show the filter button only on the medical and accommodation tabs
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int n) {
                // The button's state changes only here, when a page is selected. A title other
                // than the two headers hides and disables it, and each selection of a list page
                // logs a poi.open analytics event.
                if (pagerAdapter.getCount() > 0) {
                    if (pagerAdapter.getPageTitle(n).equals(getResources().getString(R.string.medical_header)) || pagerAdapter.getPageTitle(n).equals(getResources().getString(R.string.title_accommodation))){
                        action_filter.setEnabled(true);
                        action_filter.setVisibility(View.VISIBLE);
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.open", new JSONObject());
                    } else {
                        action_filter.setEnabled(false);
                        action_filter.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Created before handler.post so that populateTabs, which runs later, finds a non-null
        // adapter. The listeners above read the field only when they fire.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        toolbar_top_title.setText(R.string.title_providers);
        tabLayout.setupWithViewPager(viewPager);

        handler = new Handler();
        handler.post(refreshTask);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes only a start that has not run yet. Requests already started by the chain still
        // deliver their callbacks.
        if (handler != null) handler.removeCallbacks(refreshTask);
    }
}
