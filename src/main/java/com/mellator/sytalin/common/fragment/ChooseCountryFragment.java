/*
 * Shows a country picker dialog that works in one of two modes: choosing the single active region,
 * or ticking several regions of interest. onCreateView starts a chain of asynchronous SDK calls.
 * loadCurrentRegion looks up the device's region, then loadRegionsOfInterest reads the saved
 * interest list from preferences, then loadRegions fetches every available region with its flag
 * and builds the lists that RegionAdapter shows. In single mode, a tap stores the region and swaps
 * the main content for CountryFragment. In multi mode, a tap toggles the region in the shared
 * interest list, which onDetach hands on to MoreChildSettingsFragment.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.adapters.RegionAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.modules.Cache;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.BasicInformation;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class ChooseCountryFragment extends RootFragment {

    private final String TAG = ChooseCountryFragment.class.getSimpleName();
    //region Properties
    private final ArrayList<BasicInformation> displayedRegions = new ArrayList<>();
    // Maps each region's display name to its info, in alphabetical order of name, because it is
    // filled once from a TreeMap.
    private final LinkedHashMap<String, BasicInformation> allRegions = new LinkedHashMap<>();
    // Regions that are currently in the interest list; rebuilt in place on every multi-select tap,
    // since RegionAdapter holds this same list.
    private final ArrayList<BasicInformation> selectedRegions = new ArrayList<>();
    // Region codes read from preferences; this same list object is edited by multi-select taps and
    // passed on in onDetach.
    private final ArrayList<String> regionsOfInterest = new ArrayList<>();
    // Holds at most one region: the first one after the block of interest regions in
    // displayedRegions.
    private final ArrayList<BasicInformation> headerRegions = new ArrayList<>();
    @BindView(R.id.empty_response_countries)
    TextView empty_response_countries;
    @BindView(R.id.search_container)
    LinearLayout search_container;
    @BindView(R.id.close_section)
    RelativeLayout close_section;
    @BindView(R.id.alert_regions_title)
    TextView alert_regions_title;
    @BindView(R.id.current_location)
    TextView current_location;
    @BindView(R.id.region_flag)
    ImageView region_flag;
    @BindView(R.id.action_left)
    ImageView action_left;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.search_input)
    EditText search_input;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    private RegionAdapter regionAdapter;
    // Set when this dialog stored a region on its own; while it is set in single mode, closing or
    // detaching calls selectHomeItem on the activity.
    private boolean regionChanged = false;
    private boolean multiSelectMode = false;
    private Context context = null;

    //endregion
    //region Fragment Helpers
    private void setOptions(Context context, Boolean multiSelectMode) {
        // The context and mode live only in fields, so they are lost if the system recreates the
        // fragment; onCreate handles that case.
        this.context = context;
        this.multiSelectMode = multiSelectMode;
    }

    // Starts the load chain; the loading indicator stays up until loadRegions finishes or fails.
    private void loadCurrentRegion(final Context context) {
        showLoading(true);

        Sytalin.getCurrentRegion(
            context, "use_configuration_language"
        ).done(new DoneCallback<LinkedHashMap<String, String>>() {
            private String regionIso;
            private String regionDescription;

            // Reads the device region and optionally shows its name. If no region has been chosen
            // yet, it stores this one. It then fetches the flag and always goes on to load the
            // regions of interest, with or without a region.
            private void handleCurrentRegion(LinkedHashMap<String, String> regions) {
                if (regions != null && regions.size() > 0) {
                    // The map is ordered, so the first key is taken as the region code and its
                    // value as the display name; an empty or null map leaves no code and an empty
                    // name.
                    regionIso = regions.keySet().toArray(
                        new String[regions.size()]
                    )[0];
                    regionDescription = regions.get(
                        regions.keySet().toArray()[0]
                    );
                } else {
                    regionIso = null;
                    regionDescription = "";
                }

                // The current-location row and name are only shown when the boolean preference
                // under service_key is true.
                if (Utils.getBooleanFromPref(
                    getActivity().getApplicationContext(),
                    getString(R.string.service_key)
                )) {
                    current_location.setVisibility(View.VISIBLE);
                    alert_regions_title.setText(regionDescription);
                }

                // An empty stored selection means nothing has been chosen yet, so the detected
                // region becomes the selection; only single mode marks it as a change.
                if (Utils.getStringFromPref(context, getString(R.string.selectedregion_key)).equals("") && regionIso != null) {
                    if (!multiSelectMode)
                        regionChanged = true;
                    Utils.saveStringToPref(context, getString(R.string.selectedregion_key), regionIso);
                }
                // The flag is set only if the returned info's description matches the requested
                // code, which guards against a reply for another region.
                if (regionIso != null)
                Sytalin.getRegionInformationForRegions(context, new String[]{regionIso}, Sytalin.RegionInformationFlags.BASIC).done(new DoneCallback<RegionInformation[]>() {
                    @Override
                    public void onDone(RegionInformation[] basicInformations) {
                        if (basicInformations[0].getBasicInformation() != null && basicInformations[0].getBasicInformation().getDescription().equals(regionIso))
                            region_flag.setImageBitmap(basicInformations[0].getBasicInformation().getFlag());
                    }
                });

                // Runs even without a region code, so the list still loads when the lookup returns
                // nothing.
                loadRegionsOfInterest(context, regionIso);
            }

            @Override
            public void onDone(LinkedHashMap<String, String> regions) {
                handleCurrentRegion(regions);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                // On failure the title is cleared and the chain continues with no region code.
                alert_regions_title.setText("");

                loadRegionsOfInterest(context, null);
            }
        });
    }

    // Fetches the names of all available regions, then their basic info, and fills allRegions,
    // displayedRegions, selectedRegions and headerRegions before attaching the adapter. Either
    // failure shows the empty-response label and hides search.
    private void loadRegions(final Context context, final String regionIsoCode, final ArrayList<String> regionsOfInterestList) {
        search_container.setVisibility(View.VISIBLE);
        empty_response_countries.setVisibility(View.GONE);

        Sytalin.getAvailableRegions(
            context, "use_configuration_language"
        ).done(new DoneCallback<LinkedHashMap<String, String>>() {
            private void handleAvailableRegions(final LinkedHashMap<String, String> descriptions) {
                // The keys of descriptions are the region codes sent to the SDK, and the same
                // codes come back as getDescription() on each result.
                Sytalin.getRegionInformationForRegions(
                    context, descriptions.keySet().toArray(new String[descriptions.size()]), Sytalin.RegionInformationFlags.BASIC
                ).done(new DoneCallback<RegionInformation[]>() {
                    private void handleRegionInformation(RegionInformation[] regionInformations) {
                        LinkedHashMap<String, BasicInformation> availableRegionInfo =
                            new LinkedHashMap<>();

                        // Entries with no basic info are skipped. The display name comes from
                        // descriptions, and the code itself is used when the name is missing. Two
                        // regions with the same name collapse into one, and the later one wins.
                        for (RegionInformation regionInfo: regionInformations) {
                            BasicInformation basicInfo = regionInfo.getBasicInformation();
                            if (basicInfo != null) {
                                String regionDescription =
                                    descriptions.get(basicInfo.getDescription());
                                if (regionDescription == null) {
                                    regionDescription = basicInfo.getDescription();
                                }
                                availableRegionInfo.put(regionDescription, basicInfo);
                            }
                        }

                        // TreeMap sorts by natural String order, which is case-sensitive. For
                        // example, "Germany" and "Austria" come out as Austria, Germany, and
                        // allRegions keeps that order.
                        TreeMap<String, BasicInformation> sortedRegionInfo = new TreeMap<>(availableRegionInfo);
                        allRegions.putAll(sortedRegionInfo);

                        // Interest regions go first, in alphabetical order rather than list order.
                        // If a code appears twice in the list, its region is added twice.
                        for (Map.Entry<String, BasicInformation> entry : allRegions.entrySet()) {
                            BasicInformation region = entry.getValue();

                            for (String roiCode : regionsOfInterestList){
                                if (region.getDescription().equals(roiCode)) {
                                    displayedRegions.add(region);
                                    selectedRegions.add(region);
                                }
                            }
                        }

                        // The rest follow alphabetically. The contains check uses
                        // BasicInformation.equals, and only the first of these regions goes into
                        // headerRegions.
                        for (Map.Entry<String, BasicInformation> entry : allRegions.entrySet()) {
                            BasicInformation region = entry.getValue();
                            if (!displayedRegions.contains(region)){
                                if (headerRegions.isEmpty())
                                    headerRegions.add(region);
                                displayedRegions.add(region);
                            }
                        }

                        // The adapter gets the live lists, so the in-place rebuilds below show up
                        // after notifyDataSetChanged.
                        regionAdapter = new RegionAdapter(
                            context,
                            descriptions,
                            multiSelectMode,
                            allRegions,
                            displayedRegions,
                            selectedRegions,
                            headerRegions
                        );

                        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(regionAdapter);

                        regionAdapter.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void setOnItemClick(View view, int position) {
                                // The position is resolved through the adapter, so it refers to
                                // the filtered list the user sees.
                                BasicInformation clickedRegion = regionAdapter.getItem(position);
                                if (!multiSelectMode) {
                                    // Cleared because this path replaces the content itself, so
                                    // the close and detach handlers should not also call
                                    // selectHomeItem.
                                    regionChanged = false;
                                    // Empties the shared LRU cache before the newly picked region
                                    // is saved.
                                    Cache.getInstance().getLru().evictAll();
                                    Utils.saveStringToPref(
                                        getActivity().getApplicationContext(),
                                        getString(R.string.selectedregion_key),
                                        clickedRegion.getDescription()
                                    );

                                    // The analytics payload carries the ISO code. If put throws,
                                    // the event is still sent with an empty object.
                                    JSONObject fascetObject = new JSONObject();
                                    try {
                                        fascetObject.put("regionisocode2", clickedRegion.getIsoCode());
                                    } catch (JSONException | IllegalArgumentException e) {
                                        Log.e(ChooseCountryFragment.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
                                    }
                                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "country.selected", fascetObject);

                                    // The dialog is dismissed before the main content is replaced
                                    // with a fresh CountryFragment for the stored region.
                                    dismiss();

                                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.content_mainactivty, new CountryFragment());
                                    fragmentTransaction.commit();
                                } else {
                                    // Toggles membership by region code; only additions send an
                                    // analytics event.
                                    if (!regionsOfInterestList.contains(clickedRegion.getDescription())) {
                                        regionsOfInterestList.add(clickedRegion.getDescription());
                                        JSONObject fascetObject = new JSONObject();
                                        try {
                                            fascetObject.put("regionisocode2", clickedRegion.getIsoCode());
                                        } catch (JSONException | IllegalArgumentException e) {
                                            Log.e(ChooseCountryFragment.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
                                        }
                                        Sytalin.addAnalytics(
                                            getActivity().getApplicationContext(),
                                            "settings.regionofinterest.added",
                                            fascetObject
                                        );
                                    } else {
                                        // Removing by String object removes the first equal entry,
                                        // not an index.
                                        regionsOfInterestList.remove(clickedRegion.getDescription());
                                    }

                                    // All three lists are cleared and rebuilt in place, in the
                                    // same order as the first load, so the adapter's references
                                    // stay valid.
                                    selectedRegions.clear();
                                    displayedRegions.clear();
                                    headerRegions.clear();

                                    for (Map.Entry<String, BasicInformation> entry : allRegions.entrySet()) {
                                        BasicInformation region = entry.getValue();

                                        for (String roiCode : regionsOfInterestList){
                                            if (region.getDescription().equals(roiCode)) {
                                                displayedRegions.add(region);
                                                selectedRegions.add(region);
                                            }
                                        }
                                    }

                                    for (Map.Entry<String, BasicInformation> entry : allRegions.entrySet()) {
                                        BasicInformation region = entry.getValue();
                                        if (!displayedRegions.contains(region)){
                                            if (headerRegions.isEmpty())
                                                headerRegions.add(region);
                                            displayedRegions.add(region);
                                        }
                                    }

                                    // Hands the adapter the rebuilt selection and header before it
                                    // redraws.
                                    regionAdapter.setParameters(selectedRegions, headerRegions);
                                    regionAdapter.notifyDataSetChanged();
                                    // Clearing the search box fires RegionSearchWatcher, which
                                    // calls filter with an empty string and so shows the full list
                                    // again.
                                    search_input.setText("");
                                }
                            }
                        });

                        // Only after this and showLoading(false) does the list appear in place of
                        // the progress bar.
                        regionAdapter.notifyDataSetChanged();

                        showLoading(false);
                    }

                    @Override
                    public void onDone(RegionInformation[] regionInformations) {
                        handleRegionInformation(regionInformations);
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    // If the info lookup fails, loading stops and the empty-response label
                    // replaces search.
                    public void handleRegionInfoError(Sytalin.Error error) {
                        showLoading(false);
                        search_container.setVisibility(View.GONE);
                        empty_response_countries.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail(Sytalin.Error error) {
                        handleRegionInfoError(error);
                    }
                });
            }

            @Override
            public void onDone(LinkedHashMap<String, String> descriptions) {
                handleAvailableRegions(descriptions);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            // If the list of available regions cannot be fetched, the same empty state is shown as
            // for a failed info lookup.
            public void handleRegionsError(Sytalin.Error error) {
                showLoading(false);
                search_container.setVisibility(View.GONE);
                empty_response_countries.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(Sytalin.Error error) {
                handleRegionsError(error);
            }

        });
    }

    // The preference holds a JSON array of objects, each with a "roi" string; for example
    // [{"roi":"DE"},{"roi":"FR"}] appends DE and FR to regionsOfInterest.
    private void loadRegionsOfInterest(final Context context, final String regionIsoCode) {

        try {
            String regionsOfInterestListString = Utils.getStringFromPref(getActivity(), getString(R.string.regions_of_interest_key));
            // An empty preference string is skipped, so parsing never sees empty input.
            if (regionsOfInterestListString.length() > 0){
                JSONArray jsonArray = new JSONArray(regionsOfInterestListString);
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    regionsOfInterest.add(jsonObject.getString("roi"));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; entries read before the error stay in the list, and
            // loading goes on.
            Log.e("getRegionsOfInterest", e.getMessage());
        }
        // Passes the field itself, which makes later multi-select edits act on regionsOfInterest.
        loadRegions(context, regionIsoCode, regionsOfInterest);
    }

    // Shows either the progress bar or the search box, never both.
    private void showLoading(boolean showLoading) {
        if(showLoading) {
            search_container.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            search_container.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    //endregion
    //region Fragment State
    public ChooseCountryFragment newInstance(Context context, Boolean multiSelectMode) {
        // Builds a new instance rather than configuring this one; the caller must show the
        // returned fragment.
        ChooseCountryFragment  fragment  = new ChooseCountryFragment();
        fragment.setOptions (context, multiSelectMode);

        int style = DialogFragment.STYLE_NORMAL;
        fragment.setStyle(style, R.style.Theme_CustomTheme);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system recreated the fragment without its context and mode,
        // so it closes at once.
        if (savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_country, container, false);
        ButterKnife.bind(this, view);

        // The current-location row starts hidden; handleCurrentRegion shows it when the preference
        // allows.
        current_location.setVisibility(View.GONE);

        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the host is a SignedInActivity; the cast fails with any other activity.
                if ((!multiSelectMode) && regionChanged)
                    ((SignedInActivity) getActivity()).selectHomeItem();
                dismiss();
            }
        });

        // The watcher is attached before any data arrives; it does nothing until the adapter
        // exists.
        search_input.addTextChangedListener(new RegionSearchWatcher(search_input));
        // The application context is used for the whole chain.
        loadCurrentRegion(getActivity().getApplicationContext());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Returns to home when this dialog stored a region on its own and the user never picked
        // one.
        if ((!multiSelectMode) && regionChanged)
            ((SignedInActivity) getActivity()).selectHomeItem();

        // In multi mode the content is replaced with settings built from the edited interest list.
        // commitAllowingStateLoss avoids the exception a plain commit throws once state has been
        // saved.
        if (multiSelectMode) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_mainactivty, new MoreChildSettingsFragment().newInstance(true, regionsOfInterest, null));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //endregion

    private class RegionSearchWatcher implements TextWatcher {
        private final int mode;
        private final EditText searchInput;

        public RegionSearchWatcher(EditText searchInput) {
            this.searchInput = searchInput;
            mode = 1;
        }

        /**
         * Filters on every edit; the null check covers typing before loadRegions has built the
         * adapter.
         */
        public void afterTextChanged(Editable s) {
            if(regionAdapter != null) {
                regionAdapter.filter(s.toString());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Logs the first visible position each time the scroll state changes; it reads the layout
    // manager as a LinearLayoutManager.
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();

            Log.d(TAG, "positionView: " + firstVisibleItemPosition);

        }
    };
}
