/*
 * Builds the settings page by chaining asynchronous SDK promise calls that start from a runnable
 * posted in onCreateView. When setParams supplied saved parameters, the chain first writes regions
 * of interest or a preferred language into the SDK configuration. The language path relaunches
 * SignedInActivity on success. The region path, and every failed save, continue into the normal
 * load. That load runs fetchLanguages, applyDefaultLanguage, fetchCurrentRegion,
 * fetchRegionCurrency, fetchCurrencies, loadTabs and setSlidingTab, each step passing its results
 * to the next. Region and currency lookups fall back to null on failure, while failures to load
 * languages, currencies or configuration stop the chain and show the error in no_content.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Currency;
import com.sytalin.sdk.Language;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * More child fragment class to show the Settings page.
 *
 */
public class MoreChildSettingsFragment extends RootFragment {

    /**
     * Views are bound by ButterKnife in onCreateView, so they can be used only after the layout is
     * inflated and bound.
     */
    @BindView(R.id.toolbar_top)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;
    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;
    @BindView(R.id.nocontent)
    TextView no_content;
    @BindView(R.id.pager)
    ViewPager viewPager;
    @BindView(R.id.settingsProgress)
    ProgressBar progressBar;

    /**
     * Stays null until onCreateView runs, which is why onDetach checks it before removing
     * callbacks.
     */
    private Handler handler = null;
    private PagerAdapter pagerAdapter;

    /**
     * The same instance is posted and later removed, so removeCallbacks can find it. Posting it
     * rather than calling loadContent directly starts loading after onCreateView has returned the
     * view.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadContent();
        }
    };

    /**
     * Read by loadContent when the runnable runs. hasSavedParams must be true for either save
     * path, and a non-null regionsOfInterest wins over language.
     */
    private boolean hasSavedParams = false;
    private ArrayList<String> regionsOfInterest = null;
    private Language language = null;

    /**
     * This is an instance method. It builds a separate fragment with the given parameters and
     * leaves the receiver unchanged.
     */
    public MoreChildSettingsFragment newInstance(boolean hasSavedParams, ArrayList<String> regionsOfInterest, Language language)
    {
        MoreChildSettingsFragment fragment = new MoreChildSettingsFragment();
        fragment.setParams(hasSavedParams, regionsOfInterest, language);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set through setParams are not written to the saved Bundle, so a restored instance
        // calls dismiss instead of loading without them.
        if (savedInstanceState != null) {
            this.dismiss();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more_child_settings, container, false);
        ButterKnife.bind(this, view);

        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);
        // The adapter uses the child fragment manager and stays empty until setSlidingTab adds the
        // single page.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        toolbar_top_title.setText(R.string.settings_header);
        tabLayout.setupWithViewPager(viewPager);

        // A Handler built without a Looper binds to the current thread's looper, which is the UI
        // thread during onCreateView, so loadContent runs on the UI thread.
        handler = new Handler();
        handler.post(loadRunnable);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops a load that has not started yet. SDK calls already in flight are not cancelled and
        // may still call back.
        if (handler != null) {
            handler.removeCallbacks(loadRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cancels a pending loadRunnable the same way detaching does.
        onDetach();
    }

    /**
     * Must be called before the view is created, because loadContent reads these fields when the
     * posted runnable fires.
     */
    public void setParams(boolean hasSavedParams, ArrayList<String> regionsOfInterest, Language language)
    {
        this.hasSavedParams = hasSavedParams;
        this.regionsOfInterest = regionsOfInterest;
        this.language = language;
    }

    /**
     * Reads the current configuration, sets only the preferred language code, and writes the
     * configuration back. On success it stores the language's native description and code in
     * preferences, finishes the host activity and starts SignedInActivity. If either SDK call
     * fails, it shows an error dialog, hides the progress bar and falls back to fetchLanguages, so
     * the page still loads.
     */
    private void saveLanguage(final Language language)
    {
        // The application context is captured once for the callbacks, which use it for
        // setConfiguration and preference writes.
        final Context context = getActivity().getApplicationContext();
        Sytalin.getConfiguration(getActivity()).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration configuration) {
                handleConfiguration(configuration);
            }

            public void handleConfiguration(Configuration configuration) {
                // Only the language code changes. Every other field is written back exactly as
                // getConfiguration returned it.
                configuration.mPreferredLanguage = language.getCode();
                Log.d("MoreChildSettingsFrag", "Sytalin Configuration about to set: " + configuration.toString());
                Sytalin.setConfiguration(context, configuration).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        handleSaved(result);
                    }

                    public void handleSaved(Void result) {
                        Utils.saveStringToPref(context, context.getString(R.string.default_language_key), language.getNativeDescription());
                        Utils.saveStringToPref(context, context.getString(R.string.default_language_code_key), language.getCode());

                        Intent intent = new Intent(getActivity().getApplicationContext(), SignedInActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(getString(R.string.signedin_action), 5);
                        getActivity().finish();
                        startActivity(intent);
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        handleError(result);
                    }

                    public void handleError(Sytalin.Error result) {
                        setErrorDialog(result.getMessage(getActivity()));
                        progressBar.setVisibility(View.GONE);
                        Log.e("MoreChildSettingsFrag", "Sytalin setConfiguration failed with error: " + result.getMessage(getActivity()));
                        // Continues into the normal load, so the settings tab still appears with
                        // the unchanged configuration.
                        fetchLanguages();
                    }
                });
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                setErrorDialog(result.getMessage(getActivity()));
                progressBar.setVisibility(View.GONE);
                Log.e("MoreChildSettingsFrag", "Sytalin getConfiguration failed with error: " + result.getMessage(getActivity()));
                fetchLanguages();
            }

        });
    }

    /**
     * Replaces the configured regions with the given IDs and sets the incident and notification
     * methods to match. After the SDK accepts the change, it stores the regions in preferences as
     * a JSON array of objects, for example IDs A and B become [{"roi":"A"},{"roi":"B"}]. The
     * normal load then runs whether the save succeeded or failed.
     */
    private void saveRegionsOfInterest(final ArrayList<String> regions)
    {
        final JSONArray roiArray = new JSONArray();
        try {
            for (String regionId : regions) {
                JSONObject regionObject = new JSONObject();
                regionObject.put("roi", regionId);
                roiArray.put(regionObject);
            }
        } catch (JSONException gex) {
            Log.e("setRegionsOfInterest", gex.getMessage());
        }

        final Context context = getActivity().getApplicationContext();
        Sytalin.getConfiguration(getActivity()).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration configuration) {
                handleConfiguration(configuration);
            }

            public void handleConfiguration(Configuration configuration) {
                // The list is cleared and refilled, so regions missing from the new list are
                // removed rather than kept.
                configuration.mRegionsOfInterest.clear();
                for (String regionId : regions) {
                    configuration.mRegionsOfInterest.add(regionId);
                }
                // With one or more regions, incidents use CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY
                // and notifications use REGIONS_AND_NEARBY. With an empty list, they use
                // CURRENTCOUNTRY_AND_NEARBY and NEARBY. The inner checks assign only when a value
                // differs, so the end state matches an unconditional assignment.
                if (regions.size() > 0) {
                    if (configuration.mIncidentMethod != Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY || configuration.mNotificationMethod != Configuration.NotificationMethod.REGIONS_AND_NEARBY) {
                        configuration.mIncidentMethod = Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY;
                        configuration.mNotificationMethod = Configuration.NotificationMethod.REGIONS_AND_NEARBY;
                    }
                }
                else {
                    if (configuration.mIncidentMethod != Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY || configuration.mNotificationMethod != Configuration.NotificationMethod.NEARBY) {
                        configuration.mIncidentMethod = Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY;
                        configuration.mNotificationMethod = Configuration.NotificationMethod.NEARBY;
                    }
                }

                Log.d("MoreChildSettingsFrag", "Sytalin Configuration about to set: " + configuration.toString());
                Sytalin.setConfiguration(context, configuration).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        handleSaved(result);
                    }

                    public void handleSaved(Void result) {
                        roiArray.toString();
                        // Preferences are written only after setConfiguration succeeds, so the
                        // stored list reflects what the SDK accepted.
                        Utils.saveStringToPref(context, context.getString(R.string.regions_of_interest_key), roiArray.toString());
                        // Unlike the language path, a successful region save stays on this page
                        // and continues into the load chain.
                        fetchLanguages();
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        handleError(result);
                    }

                    public void handleError(Sytalin.Error result) {
                        setErrorDialog(result.getMessage(getActivity()));
                        progressBar.setVisibility(View.GONE);
                        Log.e("MoreChildSettingsFrag", "Sytalin setConfiguration failed with error: " + result.getMessage(getActivity()));
                        fetchLanguages();
                    }
                });
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                setErrorDialog(result.getMessage(getActivity()));
                progressBar.setVisibility(View.GONE);
                Log.e("MoreChildSettingsFrag", "Sytalin getConfiguration failed with error: " + result.getMessage(getActivity()));
                fetchLanguages();
            }
        });
    }

    /**
     * Seeds the saved language only when none is stored yet, using the native description of the
     * entry whose code is "en". If no entry has that code, nothing is saved. If several have it,
     * the last one wins. The chain always continues to fetchCurrentRegion.
     */
    private void applyDefaultLanguage(Language[] languages)
    {
        String savedLanguage = Utils.getStringFromPref(getActivity(), getString(R.string.default_language_key));
        if ((savedLanguage == null) || (savedLanguage.length() == 0)) {
            for (Language language : languages) {
                if (language.getCode().equals("en")) {
                    Utils.saveStringToPref(getActivity(), getString(R.string.default_language_key), language.getNativeDescription());
                }
            }
        }

        fetchCurrentRegion(languages);
    }

    /**
     * A null regionId skips the SDK query entirely. Otherwise the region's first listed currency
     * becomes the default ID. A failed query, or a region without currencies, passes null, so
     * fetchCurrencies always runs.
     */
    private void fetchRegionCurrency(final Language[] languages, String regionId)
    {
        List<String> regionIDs = new ArrayList<String>();
        if (regionId != null) {
            regionIDs.add(regionId);

            Sytalin.getRegionInformationForRegions(getActivity(), regionIDs.toArray(new String[regionIDs.size()]), Sytalin.RegionInformationFlags.BASIC).done(new DoneCallback<RegionInformation[]>() {
                @Override
                public void onDone(RegionInformation[] result) {
                    handleRegionInformation(result);
                }

                private void handleRegionInformation(RegionInformation[] result) {
                    // Relies on the SDK returning at least one entry for the single requested
                    // region ID.
                    RegionInformation information = result[0];
                    // Set currency.
                    String regionCurrencies[] = information.getBasicInformation().getCurrencies();
                    String defaultCurrencyId = null;

                    if ((regionCurrencies != null) && (regionCurrencies.length > 0)) {
                        defaultCurrencyId = regionCurrencies[0];       // Just take first entry for default ID.
                    }

                    fetchCurrencies(languages, defaultCurrencyId);
                }
            }).fail(new FailCallback<Sytalin.Error>() {
                @Override
                public void onFail(Sytalin.Error result) {
                    handleError(result);
                }

                private void handleError(Sytalin.Error result) {
                    fetchCurrencies(languages, null);
                }
            });

        }
        else {
            fetchCurrencies(languages, null);
        }
    }

    /**
     * Fetches the configuration again so the settings tab receives the current values, including
     * any just saved. A failure here ends the chain with the SDK error shown in no_content.
     */
    private void loadTabs(final Language[] languages, final Currency[] currencies, final Currency defaultCurrency) {
        Sytalin.getConfiguration(getActivity()).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration configuration) {
                handleConfiguration(configuration);
            }

            public void handleConfiguration(Configuration configuration) {
                setSlidingTab(configuration, languages, currencies, defaultCurrency);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getConfiguration: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Any failure to get the current region becomes a null regionId, so the currency step still
     * runs.
     */
    private void fetchCurrentRegion(final Language[] languages)
    {
        Sytalin.getCurrentRegion(getActivity()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                handleRegion(result);
            }

            public void handleRegion(String regionId) {
                fetchRegionCurrency(languages, regionId);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                fetchRegionCurrency(languages, null);
            }
        });
    }

    /**
     * Picks the default currency in this order: the saved preference ID if it appears in the list,
     * then the region's default, then "USD". The last two are also saved to preferences. For
     * example, if the saved ID is missing from the list and the region default "GBP" is present,
     * "GBP" is saved and passed on.
     */
    private void fetchCurrencies(final Language[] languages, final String defaultCurrencyId) {
        Sytalin.getAvailableCurrencies(getActivity(), "use_configuration_language").done(new DoneCallback<Currency[]>() {
            @Override
            public void onDone(Currency[] currencies) {
                handleCurrencies(currencies);
            }

            public void handleCurrencies(Currency[] currencies) {
                Currency savedDefaultCurrency = null;
                Currency defaultRegionCurrency = null;
                Currency usdCurrency = null;

                for (Currency currency : currencies) {
                    if ((defaultCurrencyId != null) && (currency.getCurrencyId().equals(defaultCurrencyId))) {
                        defaultRegionCurrency = currency;
                    }
                    // The preference is read again on each iteration. When nothing is stored,
                    // equals(null) is false, so no currency matches.
                    if (currency.getCurrencyId().equals(Utils.getStringFromPref(getActivity(), getString(R.string.default_currency_id_key)))) {
                        savedDefaultCurrency = currency;
                    }
                    if (currency.getCurrencyId().equals("USD")) {
                        usdCurrency = currency;
                    }

                    // Stops early only when all three matches are found. Otherwise it scans the
                    // whole list, and a later duplicate ID overwrites an earlier match.
                    if ((savedDefaultCurrency != null) && (defaultRegionCurrency != null) && (usdCurrency != null)) {
                        break; // Found all
                    }
                }

                if ((savedDefaultCurrency == null) && (defaultRegionCurrency != null)) {
                    Utils.saveStringToPref(getActivity(), getString(R.string.default_currency_id_key), defaultRegionCurrency.getCurrencyId());
                    savedDefaultCurrency = defaultRegionCurrency;
                }

                if ((savedDefaultCurrency == null) && (usdCurrency != null)) {
                    Utils.saveStringToPref(getActivity(), getString(R.string.default_currency_id_key), usdCurrency.getCurrencyId());
                    savedDefaultCurrency = usdCurrency;
                }

                // defaultCurrency is null when the saved, region and USD lookups all miss.
                loadTabs(languages, currencies, savedDefaultCurrency);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getCurrencies: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Entry point of the normal load. A language failure shows the SDK error and leaves the
     * progress bar hidden, with no tab added.
     */
    private void fetchLanguages() {
        Sytalin.getAvailableLanguages(getActivity()).done(new DoneCallback<Language[]>() {
            @Override
            public void onDone(Language[] result) {
                handleLanguages(result);
            }

            public void handleLanguages(Language[] languages) {
                applyDefaultLanguage(languages);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                handleError(result);
            }

            public void handleError(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getLanguages: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Only one branch runs: a region save, a language save, or a plain load. Both save paths end
     * by calling fetchLanguages, except after a successful language save, which relaunches the
     * activity instead.
     */
    private void loadContent() {
        progressBar.setVisibility(View.VISIBLE);
        if (hasSavedParams && (regionsOfInterest != null)) {
            saveRegionsOfInterest(regionsOfInterest);    // Do this, not load the languages
        }
        else if (hasSavedParams && (language != null)) {
            saveLanguage(language); // Do this, not load the languages
        }
        else
        {
            fetchLanguages();
        }
    }

    /**
     * Adds one page holding the loaded data on each call and attaches the adapter. The tab strip
     * is hidden because there is only a single page.
     */
    public void setSlidingTab(Configuration configuration, Language[] languages, Currency[] currencies, Currency defaultCurrency) {
        MoreChildSettingsChildFragment fragment = new MoreChildSettingsChildFragment();
        pagerAdapter.addFrag(fragment.newInstance(configuration, languages, currencies, defaultCurrency), getResources().getString(R.string.settings_header));
        viewPager.setAdapter(pagerAdapter);
        // Keeps at most one page on each side of the current one alive when it is off screen.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

}
