/*
 * Runs a settings screen with four selectable rows (the my_roi row, content language, currency and
 * distance unit) and a machine-translation switch. newInstance stores the languages, currencies,
 * current currency and Configuration before any view exists. onCreateView then binds the views,
 * fills the row titles from preferences and builds one list adapter for each choosable row.
 * Tapping a row opens a dialog fragment built around its adapter, and the adapter's item listener
 * sends analytics, saves the choice to preferences, updates the row title and dismisses that
 * dialog. The switch changes the shared Configuration and sends it through
 * Sytalin.setConfiguration, with a progress indicator shown in place of the switch until the
 * promise settles.
 */
package com.mellator.sytalin.common.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.CurrencyAdapter;
import com.mellator.sytalin.common.adapters.DistanceUnitAdapter;
import com.mellator.sytalin.common.adapters.LanguageAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Currency;
import com.sytalin.sdk.Language;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildSettingsChildFragment extends RootFragment {

    @BindView(R.id.my_roi)
    RelativeLayout my_roi;

    @BindView(R.id.my_roi_title)
    TextView my_roi_title;

    @BindView(R.id.my_language)
    RelativeLayout my_language;

    @BindView(R.id.my_language_title)
    TextView my_language_title;

    @BindView(R.id.my_currency)
    RelativeLayout my_currency;

    @BindView(R.id.my_currency_title)
    TextView my_currency_title;

    @BindView(R.id.my_currency_symbol)
    ImageView my_currency_symbol;

    @BindView(R.id.my_distance_unit)
    RelativeLayout my_distance_unit;

    @BindView(R.id.my_distance_unit_title)
    TextView my_distance_unit_title;

    @BindView(R.id.my_translation_method)
    Switch my_translation_method;

    @BindView(R.id.progressBar_translation)
    ProgressBar progressBar_translation;

    @BindView(R.id.progressBar_translation_text)
    TextView progressBar_translation_text;


    /**
     * Raw arrays handed in through setCurrencies; the adapters never use them directly, only the
     * list fields below, which setupAdapters rebuilds from them.
     */
    private Language[] languages = null;
    private LanguageAdapter languageAdapter = null;
    /**
     * Final so each adapter keeps the same list object; setupAdapters clears and refills it rather
     * than replacing it.
     */
    private final ArrayList<Language> languageList = new ArrayList<>();

    private Currency[] currencies = null;
    private Currency selectedCurrency = null;
    private CurrencyAdapter currencyAdapter = null;
    private final ArrayList<Currency> currencyList = new ArrayList<>();

    /**
     * Filled in onCreateView from string resources, with index 0 holding the meters text and index
     * 1 the miles text; these display strings are what Utils.getDistanceUnitFromTextString later
     * maps back to a unit value.
     */
    final String [] distanceUnitNames = new String[2];
    private DistanceUnitAdapter distanceUnitAdapter = null;
    private final ArrayList<String> distanceUnitList = new ArrayList<>();

    /**
     * Must be set through setParams before onCreateView runs, because onCreateView reads
     * mTranslationMethod without a null check.
     */
    private Configuration configuration;

    /**
     * Kept so the adapters' item listeners can dismiss the dialog they were picked from; each
     * stays null until its row is first tapped, and the listeners check for that.
     */
    ChooseLanguageFragment chooseLanguageFragment = null;
    ChooseCurrencyFragment chooseCurrencyFragment = null;
    ChooseDistanceUnitFragment chooseDistanceUnitFragment = null;

    public MoreChildSettingsChildFragment() {}

    /**
     * Builds and returns a new fragment and does not use the instance it is called on; both
     * setters run here, so the fields are set before the view is created.
     */
    public MoreChildSettingsChildFragment newInstance(Configuration configuration, Language[] languages, Currency[] currencies, Currency defaultCurrency) {
        MoreChildSettingsChildFragment f = new MoreChildSettingsChildFragment();
        f.setCurrencies(languages, currencies, defaultCurrency);
        f.setParams(configuration);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_child_settings_child, container, false);
        ButterKnife.bind(this, rootView);

        //Initialize distanceUnitNames
        distanceUnitNames[0] = getContext().getString(R.string.settings_text_distance_meters_unit);
        distanceUnitNames[1] = getContext().getString(R.string.settings_text_distance_miles_unit);

        // All four rows share one listener, which tells them apart by view id.
        my_roi.setOnClickListener(rowClickListener);
        my_language.setOnClickListener(rowClickListener);
        my_currency.setOnClickListener(rowClickListener);
        my_distance_unit.setOnClickListener(rowClickListener);

        updateRegionsOfInterestTitle();

        // Must run after distanceUnitNames is filled above, because setupAdapters copies that
        // array into distanceUnitList.
        setupAdapters();

        String defaultLanguageStr = Utils.getStringFromPref(getActivity(), getString(R.string.default_language_key));
        my_language_title.setText(defaultLanguageStr);

        // The switch is set to checked only for ALLOW_MACHINE; it is unchecked by default
        // otherwise. The listener is attached afterwards, so this initial setChecked does not
        // start a save.
        if(configuration.mTranslationMethod == Configuration.TranslationMethod.ALLOW_MACHINE) {
            my_translation_method.setChecked(true);
        }
        my_translation_method.setOnCheckedChangeListener(translationCheckedListener);

        my_distance_unit_title.setText(Utils.getDistanceUnitTextString(getContext()));

        // selectedCurrency is null when no default currency was passed in; updateCurrencyTitle
        // dereferences it, so in that case the currency row keeps its layout text.
        if (selectedCurrency == null) {
            return rootView;
        }

        updateCurrencyTitle();

        return rootView;
    }

    /**
     * Also stores the languages, not only the currencies.
     */
    public void setCurrencies(Language[] languages, Currency [] currencies, Currency selectedCurrency) {
        this.languages = languages;
        this.currencies = currencies;
        this.selectedCurrency = selectedCurrency;
    }

    public void setParams (Configuration configuration) {
        this.configuration = configuration;
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The my_roi row opens its dialog unconditionally; the other rows return early when
            // their adapter is null, which happens when the matching array was null at
            // setupAdapters time.
            if (v.getId() == R.id.my_roi) {
                ChooseCountryFragment regionsOfInterest = new ChooseCountryFragment().newInstance(getContext(), true);
                regionsOfInterest.show(getActivity().getSupportFragmentManager(), regionsOfInterest.getTag());
            }
            else if (v.getId() == R.id.my_language) {
                if (languageAdapter == null)
                    return;

                chooseLanguageFragment = new ChooseLanguageFragment().newInstance(languageAdapter);
                chooseLanguageFragment.show(getActivity().getSupportFragmentManager(), chooseLanguageFragment.getTag());
            }
            else if (v.getId() == R.id.my_currency) {
                if (currencyAdapter == null)
                    return;

                chooseCurrencyFragment = new ChooseCurrencyFragment().newInstance(currencyAdapter);
                chooseCurrencyFragment.show(getActivity().getSupportFragmentManager(), chooseCurrencyFragment.getTag());
            }
            else if (v.getId() == R.id.my_distance_unit) {
                if (distanceUnitAdapter == null)
                    return;

                chooseDistanceUnitFragment = new ChooseDistanceUnitFragment().newInstance(distanceUnitAdapter);
                chooseDistanceUnitFragment.show(getActivity().getSupportFragmentManager(), chooseDistanceUnitFragment.getTag());
            }
        }
    };

    /**
     * Lists are cleared first so that a repeated onCreateView, for example after returning from
     * the back stack, rebuilds them instead of appending duplicates.
     */
    private void setupAdapters(){
        languageList.clear();
        currencyList.clear();
        distanceUnitList.clear();
        if (languages != null) {
            for (Language language : languages) {
                // The entry whose code is "en" is inserted at index 0, and each non-native
                // language is appended in array order; a native language with any other code is
                // not shown.
                if (language.getCode().equals("en"))
                    languageList.add(0, language);

                if (!language.getIsNative())
                    languageList.add(language);
            }

            languageAdapter = new LanguageAdapter(languageList, getActivity().getApplicationContext());
            languageAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    Language selectedLanguage = languageAdapter.getItem(position);
                    // Picking English replaces the whole settings screen in content_mainactivty
                    // with a new MoreChildSettingsFragment that receives the chosen language; any
                    // other language is passed to languageDialog together with the open picker.
                    if (selectedLanguage.getCode().equals("en")) {
                        JSONObject jsonObject = new JSONObject();
                        // A failed put is only logged, and the analytics event is still sent with
                        // whatever the object holds.
                        try {
                            jsonObject.put("language", selectedLanguage.getCode());
                        } catch (JSONException | IllegalArgumentException e) {
                            Log.e("MoreChildSettingsChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.contenttranslation.changed", jsonObject);

                        if(chooseLanguageFragment != null)
                            chooseLanguageFragment.dismiss();

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        MoreChildSettingsFragment f = new MoreChildSettingsFragment().newInstance(true, null, selectedLanguage);
                        ft.replace(R.id.content_mainactivty, f);
                        ft.commit();
                    } else {
                        languageDialog(chooseLanguageFragment, selectedLanguage);
                    }
                }
            });
            languageAdapter.notifyDataSetChanged();
        }

        if (currencies != null) {
            for (Currency currency : currencies) {
                currencyList.add(currency);
            }

            currencyAdapter = new CurrencyAdapter(currencyList, getActivity().getApplicationContext());

            currencyAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    // The field is replaced before updateCurrencyTitle so the title shows the new
                    // choice; only the currency id is saved to preferences.
                    selectedCurrency = currencyAdapter.getItem(position);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("currency", selectedCurrency.getCurrencyId());
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.e("MoreChildSettingsChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.currency.changed", jsonObject);

                    Utils.saveStringToPref(getActivity(), getString(R.string.default_currency_id_key), selectedCurrency.getCurrencyId());
                    updateCurrencyTitle();

                    if(chooseCurrencyFragment != null)
                        chooseCurrencyFragment.dismiss();
                }
            });
            currencyAdapter.notifyDataSetChanged();
        }

        if (distanceUnitNames != null){
            distanceUnitList.addAll(Arrays.asList(distanceUnitNames));

            distanceUnitAdapter = new DistanceUnitAdapter(distanceUnitList, getActivity().getApplicationContext());
            distanceUnitAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The tapped display string is mapped back to a unit value, and that same
                        // value is both logged and saved, so the stored unit and the title text
                        // set below stay matched.
                        jsonObject.put("unit", Utils.getDistanceUnitFromTextString(getActivity(), distanceUnitAdapter.getItem(position)));
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.e("MoreChildSettingsChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.unit.changed", jsonObject);
                    Utils.saveStringToPref(getActivity(), getString(R.string.default_distance_key), Utils.getDistanceUnitFromTextString(getActivity(), distanceUnitAdapter.getItem(position)));
                    my_distance_unit_title.setText(distanceUnitAdapter.getItem(position));

                    if(chooseDistanceUnitFragment != null)
                        chooseDistanceUnitFragment.dismiss();
                }
            });
            distanceUnitAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Disables and hides the switch and shows the progress views, so no second toggle can start
     * while a save is pending. The configuration is changed before saving, and the fail handler in
     * saveConfiguration relies on that to flip it back.
     */
    private CompoundButton.OnCheckedChangeListener translationCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.my_translation_method) {
                my_translation_method.setEnabled(false);
                my_translation_method.setVisibility(View.GONE);
                progressBar_translation_text.setVisibility(View.VISIBLE);
                progressBar_translation.setVisibility(View.VISIBLE);

                configuration.mTranslationMethod = isChecked ? Configuration.TranslationMethod.ALLOW_MACHINE : Configuration.TranslationMethod.NATIVE_ONLY;
                saveConfiguration();
            }
        }
    };

    /**
     * Asynchronous: the done or fail callback restores the switch's visibility and enabled state
     * and hides the progress views.
     */
    private void saveConfiguration () {
        Sytalin.setConfiguration(getActivity(), configuration)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The analytics "enabled" flag is true only when the saved method is
                        // ALLOW_MACHINE.
                        Boolean analyticsEnabled = false;
                        if (configuration.mTranslationMethod == Configuration.TranslationMethod.ALLOW_MACHINE) {
                            analyticsEnabled = true;
                        }
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("enabled", analyticsEnabled);
                        } catch (JSONException | IllegalArgumentException e) {
                            Log.e("MoreChildSettingsChildF", e.getMessage() + "\n" + Log.getStackTraceString(e));
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.machinetranslation.changed ", jsonObject);

                        progressBar_translation.setVisibility(View.GONE);
                        progressBar_translation_text.setVisibility(View.GONE);
                        my_translation_method.setVisibility(View.VISIBLE);
                        my_translation_method.setEnabled(true);

                        // The preference is written only after the save succeeds, and it stores
                        // the enum constant's toString.
                        Utils.saveStringToPref(getActivity(), getString(R.string.translation_method_key), configuration.mTranslationMethod.toString());
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // Revert the switch without triggering the listener again
                        my_translation_method.setOnCheckedChangeListener(null);

                        // Flips the method back to the value it had before the toggle:
                        // ALLOW_MACHINE becomes NATIVE_ONLY and unchecks the switch, and the
                        // reverse checks it; any other value changes neither.
                        if (configuration.mTranslationMethod == Configuration.TranslationMethod.ALLOW_MACHINE) {
                            configuration.mTranslationMethod = Configuration.TranslationMethod.NATIVE_ONLY;
                            my_translation_method.setChecked(false);
                        }
                        else if (configuration.mTranslationMethod == Configuration.TranslationMethod.NATIVE_ONLY) {
                            configuration.mTranslationMethod = Configuration.TranslationMethod.ALLOW_MACHINE;
                            my_translation_method.setChecked(true);
                        }

                        my_translation_method.setOnCheckedChangeListener(translationCheckedListener);

                        progressBar_translation.setVisibility(View.GONE);
                        progressBar_translation_text.setVisibility(View.GONE);
                        my_translation_method.setVisibility(View.VISIBLE);
                        my_translation_method.setEnabled(true);

                        // The user sees the SDK error text in a dialog, and the same text goes to
                        // the log.
                        setErrorDialog(error.getMessage(getActivity()));
                        Log.e("MoreChildSettingsChildF", "Sytalin setConfiguration failed with error: " + error.getMessage(getActivity()));
                    }
                });
    }

    /**
     * Builds the title as the description followed by the id in parentheses; for example, a
     * description "Euro" with id "EUR" gives "Euro (EUR)". A null symbol bitmap leaves whatever
     * image the view already shows.
     */
    private void updateCurrencyTitle () {
        String defaultCurrencyDescTitle = selectedCurrency.getDescription() + " (" + selectedCurrency.getCurrencyId() + ")";
        my_currency_title.setText(defaultCurrencyDescTitle);

        Bitmap bitmap = selectedCurrency.getSymbol();
        if (bitmap != null) {
            my_currency_symbol.setImageBitmap(bitmap);
        }
    }

    /**
     * The preference holds a JSON array as a string, and an empty string leaves the title
     * unchanged. Otherwise an empty array shows the please-select text, and a non-empty array
     * shows part1 followed by the count and the single or multi word. For example, a three-element
     * array gives the part1 text, then " 3 ", then the multi string. Malformed JSON is only
     * logged, and the title keeps its layout text.
     */
    private void updateRegionsOfInterestTitle(){
        try {
            String regionsOfInterest = Utils.getStringFromPref(getActivity(), getString(R.string.regions_of_interest_key));
            if(regionsOfInterest.length() > 0){
                JSONArray regionsOfInterestPrefsList = new JSONArray(regionsOfInterest);
                if(regionsOfInterestPrefsList.length() == 0)
                    my_roi_title.setText(R.string.settings_roi_please_select);
                else if (regionsOfInterestPrefsList.length() > 0){
                    my_roi_title.setText(R.string.settings_roi_part1);
                    my_roi_title.append(" " + regionsOfInterestPrefsList.length() + " ");

                    if(regionsOfInterestPrefsList.length() == 1)
                        my_roi_title.append(getContext().getResources().getString(R.string.settings_roi_single));
                    else
                        my_roi_title.append(getContext().getResources().getString(R.string.settings_roi_multi));
                }
            }
        } catch (JSONException e) {
            Log.e("getRegionsOfInterest", e.getMessage());
        }
    }

}
