/*
 * Shows a tabbed screen of information about the region stored in preferences, built from a chain
 * of asynchronous SDK calls. onCreateView binds the views, creates the pager adapter and posts
 * refreshRunnable, which runs loadDesigns, then loadFeatures, then loadRegions, then
 * loadRegionInformation, and on success addTabs. Each step starts the next from both its done and
 * fail callbacks, so the mode and feature flags are settled before any tab is built. addTabs fills
 * the adapter with child fragments and records a title-to-key map in tabKeys. Both addTabs and the
 * page-change listener use that map to send "country.tab.open" analytics with a stable tab id.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.modules.Cache;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.ContentNode;
import com.sytalin.sdk.LocalNews;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryFragment extends RootFragment {

    @BindView(R2.id.viewpager)
    ViewPager viewPager;

    @BindView(R2.id.tabs)
    TabLayout tabLayout;

    @BindView(R2.id.country_select)
    ImageView country_select;

    @BindView(R2.id.tw_title)
    TextView tw_title;

    @BindView(R2.id.progressBar)
    ProgressBar progressBar;

    @BindView(R2.id.no_content)
    TextView no_content;

    private PagerAdapter pagerAdapter;

    /**
     * Maps each shown tab title to a fixed key such as "Safety" or "Overview", so analytics
     * reports the same id whether the title comes from string resources or from the SDK; titles
     * with no entry are reported as they are, and a repeated title overwrites its earlier entry.
     */
    private JSONObject tabKeys = new JSONObject();

    /**
     * Created in onCreateView to post refreshRunnable; onDetach removes the post if it has not run
     * yet.
     */
    private Handler handler = null;
    /**
     * Set by loadFeatures from the MEDICAL feature's JSON data; like the other three flags it
     * starts false and is only ever set to true, never reset.
     */
    private boolean showMedicalPois = false;
    private boolean hideLocalNews = false;
    private boolean showAlerts = false;
    /**
     * Set by loadDesigns when a MODE design carries "medicalpoi" or "medicalpoialerts"; when true,
     * addTabs leaves out every tab except Travel, Medical and Providers.
     */
    private boolean medicalPoiMode = false;

    /**
     * Starts the whole load chain; it is posted once from onCreateView.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadDesigns();
        }
    };

    /**
     * Fetches the map of region keys to display names, then hands it to loadRegionInformation,
     * which passes it on to the alert and provider tabs.
     */
    private void loadRegions() {
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language").done(new DoneCallback<LinkedHashMap<String, String>>() {
            @Override
            public void onDone(LinkedHashMap<String, String> countries) {
                // Uses the display name for the stored region key and falls back to the raw key;
                // for example, a stored "FR" shows "France" if the map holds "FR" and "FR" if it
                // does not.
                String title = countries.get(Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key)));
                if (title == null)
                    title = Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key));
                tw_title.setText(title);
                loadRegionInformation(countries);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // On failure the raw stored key is shown and null is passed on in place of the
                // region map.
                tw_title.setText(Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key)));
                loadRegionInformation(null);
            }
        });
    }

    /**
     * Requests all information flags for the region from getSelectedRegion, then fetches local
     * news for the region key read from preferences before building the tabs.
     */
    private void loadRegionInformation(final LinkedHashMap<String, String> countries) {
        Sytalin.getRegionInformationForRegions(getActivity(), getSelectedRegion(), Sytalin.RegionInformationFlags.ALL)
                .done(new DoneCallback<RegionInformation[]>() {
                    @Override
                    public void onDone(final RegionInformation[] result) {
                        // Only a result of exactly one region goes on; null, empty or multi-region
                        // results leave the screen unchanged, with the progress bar still visible.
                        if (result != null && result.length == 1) {

                            cacheCountryImages(result);

                            String country = Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key));
                            // A missing or empty region preference skips the news request, and
                            // addTabs then receives null news.
                            if (country != null && !country.equals("")) {
                                Sytalin.getLocalNews(getActivity(), country).done(new DoneCallback<LocalNews[]>() {

                                    @Override
                                    public void onDone(LocalNews[] localNewses) {
                                        addTabs(result, localNewses, countries);
                                    }
                                }).fail(new FailCallback<Sytalin.Error>() {
                                    @Override
                                    public void onFail(Sytalin.Error error) {
                                        // When the news request fails, the error text replaces the
                                        // tabs entirely; addTabs is not called.
                                        no_content.setText(Utils.sdkErrorCodeToString(getActivity(), error));
                                        no_content.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        Log.e("Sytalin", "getLocalNews: " + error.getMessage(getActivity()));
                                    }
                                });
                            } else {
                                addTabs(result, null, countries);
                            }
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // When the region request fails, no tabs are built; the error text is shown and
                // the progress bar hidden.
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getRegionInformationForRegions: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Stores each image of the first region in the shared LRU cache under "country_image_0",
     * "country_image_1" and so on; getImages must not be null here, since its length is read.
     */
    private void cacheCountryImages(RegionInformation[] regionInformations) {
        for (int i = 0; i < regionInformations[0].getImages().length; i++) {

            Cache.getInstance().getLru().put("country_image_" + i, regionInformations[0].getImages()[i]);
        }
    }

    /**
     * Expects a non-empty regionInformations and the adapter from onCreateView. It adds tabs in
     * the order of the structure nodes, then the fallback alerts tab and local news tab, then
     * attaches the adapter and reports the first tab.
     */
    private void addTabs(RegionInformation[] regionInformations, LocalNews[] news, LinkedHashMap<String, String> countries) {
        if (regionInformations[0].getStructureNodes() != null) {

            Boolean alertsShown = false;
            Boolean showThreatLevel = false;

            // First pass: showThreatLevel becomes true only when the show_region_threatlevel
            // resource is 1 and some structure key contains "Safety"; it is passed to every
            // general fragment, so it must be known before the second pass.
            for (ContentNode node : regionInformations[0].getStructureNodes()) {
                String key = node.getKey();
                if (this.getResources().getInteger(R.integer.show_region_threatlevel) == 1) {
                    if (key.contains("Safety")) {
                        showThreatLevel = true;
                    }
                }
            }
            // Counts structure nodes that have matching content, and it grows even when
            // medicalPoiMode drops the tab. In that mode, with Overview then Travel, Travel sits
            // at pager position 0 but gets counter 1. Safety, Alerts and Providers tabs do not
            // advance it.
            int tabCounter = 0;
            for (ContentNode node : regionInformations[0].getStructureNodes()) {
                String key = node.getKey();
                // useTranslation is false only when the stored method parses to ALLOW_MACHINE, and
                // then titles come from node.getTitle(); an empty value or an unknown enum name
                // keeps the resource titles.
                String translationMethod = Utils.getStringFromPref(getActivity(), getString(R.string.translation_method_key));
                boolean useTranslation = true;

                try {
                    if (translationMethod.length() > 0 && Configuration.TranslationMethod.valueOf(translationMethod).equals(Configuration.TranslationMethod.ALLOW_MACHINE)) {
                        useTranslation = false;
                    }
                } catch (IllegalArgumentException e) {
                    // unknown translation method: keep the translated tab titles
                }

                // The Safety tab needs no matching content node and is omitted in medicalPoiMode.
                if (key.contains("Safety")) {
                    if (!medicalPoiMode) {
                        pagerAdapter.addFrag(new CountryChildSafetyFragment().newInstance(regionInformations[0]), useTranslation ? getResources().getString(R.string.country_safety) : node.getTitle());
                        try {
                            tabKeys.put(useTranslation ? getResources().getString(R.string.country_safety) : node.getTitle(), "Safety");
                        } catch (JSONException | IllegalArgumentException e) {
                            Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        }
                    }
                } else if (key.contains("Alerts") || key.contains("Embassies")) {
                    // do nothing
                } else if (regionInformations[0].getContentNodes() != null) {
                    // Any other structure node gets a tab only when a content node with the same
                    // key has text or child nodes.
                    for (ContentNode contentNode : regionInformations[0].getContentNodes()) {
                        if (contentNode.getKey().equals(key)) {
                            if ((contentNode.getContent() != null && contentNode.getContent().length() > 0) || (contentNode.getChildrenContentNodes() != null && contentNode.getChildrenContentNodes().length > 0)) {

                                // Keys are matched by substring in this order, so a key containing
                                // both "Overview" and "Travel" becomes an Overview tab; keys that
                                // match none of them use the node title untranslated and get no
                                // tabKeys entry.
                                if (key.contains("Overview")) {
                                    if (!medicalPoiMode) {
                                        pagerAdapter.addFrag(new CountryChildGeneralFragment().newInstance(node.getKey(), regionInformations, showThreatLevel, tabCounter), useTranslation ? getResources().getString(R.string.country_overview) : node.getTitle());
                                        try {
                                            tabKeys.put(useTranslation ? getResources().getString(R.string.country_overview) : node.getTitle(), "Overview");
                                        } catch (JSONException | IllegalArgumentException e) {
                                            Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                        }
                                    }
                                } else if (key.contains("Travel")) {
                                    // Travel is one of the two general tabs kept in
                                    // medicalPoiMode.
                                    pagerAdapter.addFrag(new CountryChildGeneralFragment().newInstance(node.getKey(), regionInformations, showThreatLevel, tabCounter), useTranslation ? getResources().getString(R.string.country_travel) : node.getTitle());
                                    try {
                                        tabKeys.put(useTranslation ? getResources().getString(R.string.country_travel) : node.getTitle(), "Travel");
                                    } catch (JSONException | IllegalArgumentException e) {
                                        Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    }
                                } else if (key.contains("Culture")) {
                                    if (!medicalPoiMode) {
                                        pagerAdapter.addFrag(new CountryChildGeneralFragment().newInstance(node.getKey(), regionInformations, showThreatLevel, tabCounter), useTranslation ? getResources().getString(R.string.country_culture) : node.getTitle());
                                        try {
                                            tabKeys.put(useTranslation ? getResources().getString(R.string.country_culture) : node.getTitle(), "Culture");
                                        } catch (JSONException | IllegalArgumentException e) {
                                            Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                        }
                                    }
                                } else if (key.contains("Medical")) {
                                    // Medical is the other general tab kept in medicalPoiMode.
                                    pagerAdapter.addFrag(new CountryChildGeneralFragment().newInstance(node.getKey(), regionInformations, showThreatLevel, tabCounter), useTranslation ? getResources().getString(R.string.country_medical) : node.getTitle());
                                    try {
                                        tabKeys.put(useTranslation ? getResources().getString(R.string.country_medical) : node.getTitle(), "Medical");
                                    } catch (JSONException | IllegalArgumentException e) {
                                        Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    }
                                } else {
                                    if (!medicalPoiMode) {
                                        pagerAdapter.addFrag(new CountryChildGeneralFragment().newInstance(node.getKey(), regionInformations, showThreatLevel, tabCounter), node.getTitle());
                                    }
                                }
                                tabCounter++;

                                // The alerts tab is placed directly after Overview; alertsShown
                                // stops the fallback below from adding a second copy.
                                if (key.contains("Overview")) {
                                    if (!medicalPoiMode && showAlerts) {
                                        pagerAdapter.addFrag(new CountryChildAlertsFragment().newInstance(regionInformations[0].getRecentIncidents(), countries), getResources().getString(R.string.country_alerts));
                                        alertsShown = true;
                                        try {
                                            tabKeys.put(getResources().getString(R.string.country_alerts), "Alerts");
                                        } catch (JSONException | IllegalArgumentException e) {
                                            Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                        }
                                    }
                                }

                                // The providers tab follows the Medical tab whenever
                                // showMedicalPois is set, whether or not medicalPoiMode is on.
                                if (key.contains("Medical") && showMedicalPois) {
                                    pagerAdapter.addFrag(new CountryChildMedicalFacilitiesFragment().newInstance(regionInformations[0].getPointsOfInterest(), countries), getResources().getString(R.string.title_providers));
                                    try {
                                        tabKeys.put(getResources().getString(R.string.title_providers), "Providers");
                                    } catch (JSONException | IllegalArgumentException e) {
                                        Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fallback for regions without Overview content: the alerts tab is appended after all
            // structure tabs.
            if (showAlerts && !alertsShown && !medicalPoiMode) {
                pagerAdapter.addFrag(new CountryChildAlertsFragment().newInstance(regionInformations[0].getRecentIncidents(), countries), getResources().getString(R.string.country_alerts));
                try {
                    tabKeys.put(getResources().getString(R.string.country_alerts), "Alerts");
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
            }

            // The local news tab is always last and may receive null news when no region
            // preference was stored.
            if (showAlerts && !hideLocalNews && !medicalPoiMode) {
                pagerAdapter.addFrag(new CountryChildLocalNewsAlertsFragment().newInstance(news), getResources().getString(R.string.feed_localnews));
                try {
                    tabKeys.put(getResources().getString(R.string.feed_localnews), "Local News");
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
            }

            // Reports the tab at position 0 as opened when the tabs are built, using the same
            // title-to-key lookup as onPageSelected.
            JSONObject data = new JSONObject();
            try {
                data.put("tabid", tabKeys.has(pagerAdapter.getPageTitle(0).toString()) ? tabKeys.getString(pagerAdapter.getPageTitle(0).toString()) : pagerAdapter.getPageTitle(0).toString());
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
            Sytalin.addAnalytics(getActivity().getApplicationContext(), "country.tab.open", data);

        } else {
            // With no structure nodes, the no-content text is shown, but the empty adapter is
            // still attached and the tab strip made visible below.
            no_content.setVisibility(View.VISIBLE);
        }
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to six pages on each side of the current one alive, so the child fragments are
        // not rebuilt while the user switches tabs.
        viewPager.setOffscreenPageLimit(6);
        tabLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: ButterKnife must bind before viewPager is used, and pagerAdapter must
        // exist before refreshRunnable runs, since addTabs adds to it.
        View rootView = inflater.inflate(R.layout.fragment_country, container, false);
        ButterKnife.bind(this, rootView);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                JSONObject data = new JSONObject();
                try {
                    // Sends the fixed key from tabKeys when the title has one, and otherwise the
                    // title itself.
                    data.put("tabid", tabKeys.has(pagerAdapter.getPageTitle(position).toString()) ? tabKeys.getString(pagerAdapter.getPageTitle(position).toString()) : pagerAdapter.getPageTitle(position).toString());
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("CountryFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }

                Sytalin.addAnalytics(getActivity().getApplicationContext(), "country.tab.open", data);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Uses the child fragment manager, so the tab pages belong to this fragment rather than to
        // the activity.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        tabLayout.setupWithViewPager(viewPager);

        country_select.setOnClickListener(countrySelectListener);

        handler = new Handler();
        // Posting runs the load chain after onCreateView has returned and the view is in place.
        handler.post(refreshRunnable);
        return rootView;
    }

    /**
     * Shows the progress bar, scans the design list for the medical POI modes, then continues with
     * loadFeatures; a failure continues too, leaving medicalPoiMode false.
     */
    private void loadDesigns() {
        progressBar.setVisibility(View.VISIBLE);
        SytalinPro.getDesign(getActivity())
                .done(new DoneCallback<SytalinPro.Design[]>() {
                    @Override
                    public void onDone(SytalinPro.Design[] result) {
                        for (SytalinPro.Design design : result) {
                            Log.d("CountryFragment", design.toString());
                            if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoi")) {
                                medicalPoiMode = true;
                            }
                            if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoialerts")) {
                                medicalPoiMode = true;
                            }
                        }

                        loadFeatures();
                    }

                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        Log.e("CountryFragment", "Sytalin.Pro getDesign failed: " + error.getMessage(getActivity()));
                        loadFeatures();
                    }
                });
    }

    /**
     * Reads the feature list to set showMedicalPois, showAlerts and hideLocalNews, then continues
     * with loadRegions on success and on failure.
     */
    private void loadFeatures() {
        SytalinPro.getFeatures(getActivity())
                .done(new DoneCallback<SytalinPro.Feature[]>() {
                    @Override
                    public void onDone(SytalinPro.Feature[] result) {

                        if (result != null && result.length > 0) {
                            for (SytalinPro.Feature feature : result) {
                                // The MEDICAL data must be JSON with a boolean "showPOIMedical"; a
                                // missing key throws JSONException, which is logged, and
                                // showMedicalPois stays false.
                                if (feature.mFeature == SytalinPro.FeatureType.MEDICAL && feature.mData != null && feature.mData.length() > 0) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(feature.mData);
                                        if (Boolean.valueOf(jsonObject.getBoolean("showPOIMedical"))) {
                                            showMedicalPois = true;
                                        }
                                    } catch (JSONException e) {
                                        Log.e("CountryFragment", "show_poi medical not parseble" + e.getMessage());
                                    }
                                }
                                // The mere presence of the ALERTS feature enables alerts. For
                                // example, data {"hideLocalNews":true} then gives an alerts tab
                                // but no local news tab, and empty data gives both.
                                if (feature.mFeature == SytalinPro.FeatureType.ALERTS) {
                                    showAlerts = true;
                                    if (feature.mData != null && feature.mData.length() > 0) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(feature.mData);
                                            if (jsonObject.has("hideLocalNews") && Boolean.valueOf(jsonObject.getBoolean("hideLocalNews"))) {
                                                hideLocalNews = true;
                                            }
                                        } catch (JSONException e) {
                                            Log.e("CountryFragment", "hide_local_news not parsable" + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                        loadRegions();
                    }

                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        // On failure every feature flag keeps its value, so alerts, providers and
                        // local news stay hidden on the first load.
                        loadRegions();
                        Log.e("Sytalin", "getAppFeatures: " + result.getMessage(getActivity()));

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Removes refreshRunnable if it has not run yet; SDK callbacks that are already pending are
     * not cancelled here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Opens the country picker dialog from the activity's fragment manager, acting only on clicks
     * whose view id is country_select.
     */
    private final View.OnClickListener countrySelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.country_select) {
                ChooseCountryFragment frag = new ChooseCountryFragment().newInstance(getContext(), false);
                frag.show(getActivity().getSupportFragmentManager(), frag.getTag());
            }
        }
    };

}
