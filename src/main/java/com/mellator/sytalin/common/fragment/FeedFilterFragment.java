/*
 * Lets the user choose which alert severities the feed shows, using three switches whose state is
 * stored as a JSON list under the "alertfilter" preference. onCreateView ticks the switches from
 * the stored text and rebuilds selectedFilters, then attaches one shared change listener. That
 * listener rewrites the whole list to the preference on every toggle. The Apply button only logs
 * an analytics event and dismisses the dialog, since each choice is already saved; the feed reads
 * it on its next load.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.google.gson.Gson;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedFilterFragment extends RootFragment {

    //filters
    @BindView(R.id.switch_low)
    Switch low;

    @BindView(R.id.switch_medium)
    Switch medium;

    @BindView(R.id.switch_high)
    Switch high;

    //button
    @BindView(R.id.apply_button)
    Button apply_button;

    /**
     * Mirrors the checked switches and is serialised to JSON after each change, e.g.
     * ["LOW","HIGH"].
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();

    /**
     * Shared by all three switches, with the switch id picking the level. remove drops one
     * matching entry and does nothing if the level is absent.
     */
    private CompoundButton.OnCheckedChangeListener filterCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //filters

            if (buttonView.getId() == R.id.switch_low){
                if (isChecked){
                    selectedFilters.add("LOW");
                }

                if (!isChecked){
                    selectedFilters.remove("LOW");
                }
            }else if (buttonView.getId() == R.id.switch_medium){
                if (isChecked){
                    selectedFilters.add("MEDIUM");
                }

                if (!isChecked){
                    selectedFilters.remove("MEDIUM");
                }
            }else if (buttonView.getId() == R.id.switch_high){
                if (isChecked){
                    selectedFilters.add("HIGH");
                }

                if (!isChecked){
                    selectedFilters.remove("HIGH");
                }
            }

            //save arraylist to preferences
            Gson gson = new Gson();
            String filtersJson = gson.toJson(selectedFilters);
            Utils.saveStringToPref(getActivity(),"alertfilter",filtersJson);
        }
    };

    public FeedFilterFragment() {
    }

    public static FeedFilterFragment newInstance() {
        FeedFilterFragment fragment = new FeedFilterFragment();
        // The theme is set before the fragment is shown, which is when a dialog style takes
        // effect.
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

    public void addListenerOnApplyButton() {

        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.filter.applied", new JSONObject());
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_filter, container, false);
        ButterKnife.bind(this, rootView);

        try{
            selectedFilters.clear();
            String selectedChecks = Utils.getStringFromPref(getActivity().getApplicationContext(),"alertfilter");

            if (selectedChecks != null){
                // Matching is a substring test on the stored JSON text, the same test the feed
                // uses.
                if (selectedChecks.contains("LOW")){
                    low.setChecked(true);
                    selectedFilters.add("LOW");
                }
                if (selectedChecks.contains("MEDIUM")){
                    medium.setChecked(true);
                    selectedFilters.add("MEDIUM");
                }
                if (selectedChecks.contains("HIGH")){
                    high.setChecked(true);
                    selectedFilters.add("HIGH");
                }
            }
        }
        catch(Exception ex){

        }

        addListenerOnApplyButton();

        // Attached only after the switches are restored; if it were attached first, the setChecked
        // calls above would fire it, add each level to selectedFilters a second time and rewrite
        // the preference.
        low.setOnCheckedChangeListener(filterCheckedListener);
        medium.setOnCheckedChangeListener(filterCheckedListener);
        high.setOnCheckedChangeListener(filterCheckedListener);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
