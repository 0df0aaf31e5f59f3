/*
 * Shows general content for one country: a header built from the first RegionInformation's basic
 * information (description, flag and, only when showSafety is set, threat level) and a list of the
 * child content nodes of the node whose key matches countryKey. The key, flag and index travel in
 * the arguments Bundle and are read in onAttach, while the RegionInformation array sits in a plain
 * field set by newInstance. onCreateView then builds the adapter from these values and fills the
 * list once. The terms text opens the EULA dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.ContentNodeAdapter;
import com.sytalin.sdk.ContentNode;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryChildGeneralFragment extends RootFragment {

    @BindView(R.id.rw_card_travel)
    RecyclerView rw_travel;
    @BindView(R.id.terms)
    TextView terms;
    @BindView(R.id.tw_no_content)
    TextView tw_no_content;
    /**
     * Whether the threat level is passed to the adapter; false suppresses it.
     */
    private Boolean showSafety = false;

    private String countryKey;
    private ContentNode contentNode;
    private ContentNodeAdapter adapter;
    private int countryIndex = 0;
    /**
     * Backing list of the adapter; it outlives view recreation, which is why onCreateView loads it
     * only while empty.
     */
    private final List<ContentNode> contentNodes = new ArrayList<ContentNode>();
    private RegionInformation[] regionInformations = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country_child_general, container, false);
        ButterKnife.bind(this, rootView);

        terms.setText(R.string.terms_of_service);

        String description = "";
        Sytalin.ThreatLevel threatLevel = null;
        Bitmap flag = null;

        // Only the first RegionInformation is read; without basic information the header gets an
        // empty description and null threat level and flag.
        if (regionInformations != null && regionInformations[0].getBasicInformation() != null) {
            description = regionInformations[0].getBasicInformation().getDescription();
            threatLevel = regionInformations[0].getBasicInformation().getThreatLevel();
            flag = regionInformations[0].getBasicInformation().getFlag();
        }

        // Applied after reading so a hidden safety level reaches the adapter as null.
        if (!showSafety) {
            threatLevel = null;
        }

        adapter = new ContentNodeAdapter(getActivity(), contentNodes, countryKey, threatLevel, flag, description, countryIndex);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        rw_travel.setLayoutManager(layoutManager);
        rw_travel.setAdapter(adapter);

        // Loads only on the first view creation; later views reuse the filled list instead of
        // appending it again.
        if(contentNodes.size() == 0 && regionInformations != null) {
            loadContentNodes(regionInformations);
        }

        this.terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.EULA)
                    .show(getActivity().getSupportFragmentManager(), "terms");
            }
        });

        return rootView;
    }

    /**
     * Scalar settings go into the arguments Bundle, but the RegionInformation array is only stored
     * in a field.
     */
    public static CountryChildGeneralFragment newInstance(String countryKey, RegionInformation[] informations, Boolean showSafety, int countryIndex) {
        Bundle args = new Bundle();
        args.putString("countryChildFragmentKeyString", countryKey);
        args.putBoolean("countryChildShowSafety", showSafety);
        args.putInt("countryChildIndex", countryIndex);

        CountryChildGeneralFragment fragment = new CountryChildGeneralFragment();
        fragment.setArguments(args);
        fragment.setRegionInformations(informations);

        return fragment;
    }

    /**
     * Takes the first content node whose key equals countryKey and lists its children; no content
     * nodes, no match, or a match without children shows the no-content text instead.
     */
    private void loadContentNodes(RegionInformation[] informations) {
        setLoading(true);

        if (informations[0].getContentNodes() != null) {
            for (int i = 0; i < informations[0].getContentNodes().length; i++) {
                if (informations[0].getContentNodes()[i].getKey().equals(countryKey)) {
                    this.contentNode = informations[0].getContentNodes()[i];
                    break;
                }
            }

            if (this.contentNode != null && this.contentNode.getChildrenContentNodes() != null) {
                contentNodes.addAll(Arrays.asList(this.contentNode.getChildrenContentNodes()));
                adapter.notifyDataSetChanged();
            } else {
                tw_no_content.setVisibility(View.VISIBLE);
            }
        } else {
            tw_no_content.setVisibility(View.VISIBLE);
        }

        // Loading runs synchronously, so the list is hidden and shown again within this one call.
        setLoading(false);
    }

    private void setLoading(boolean loading) {
        rw_travel.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    public void setRegionInformations(RegionInformation[] regionInformations) {
        this.regionInformations = regionInformations;
    }

    /**
     * onAttach runs before onCreateView, so the key, flag and index are set before the adapter is
     * built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        countryKey = getArguments().getString("countryChildFragmentKeyString");
        showSafety = getArguments().getBoolean("countryChildShowSafety");
        countryIndex = getArguments().getInt("countryChildIndex");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
