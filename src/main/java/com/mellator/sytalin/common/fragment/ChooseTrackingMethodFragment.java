/*
 * Shows a full-screen dialog listing tracking methods from a caller-supplied adapter. newInstance
 * stores the adapter in a new fragment, and onCreateView inflates and binds the views, makes the
 * close area dismiss the dialog, and binds the list only when an adapter is present. Unlike the
 * loading-bar pattern with setLoading, the list is attached with no loading state. A copy
 * recreated from saved state lacks the adapter and dismisses itself in onCreate.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.TrackingMethodAdapter;

public class ChooseTrackingMethodFragment extends RootFragment {

    // Variables
    private TrackingMethodAdapter adapter;

    // UI Menubar
    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;
    @BindView(R.id.action_left)
    ImageView action_left;

    // UI Body
    @BindView(R.id.close_section)
    RelativeLayout close_section;
    @BindView(R.id.listview)
    RecyclerView recyclerView;
    @BindView(R.id.fetch_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.empty_response_trackingmethods)
    TextView empty_response_trackingmethods;

// INITIALISERS

    /**
     * Sets up the adapter by assigned the set adapter.
     * @param adapter TrackingMethodAdapter
     */
    private void setAdapter(TrackingMethodAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Populates the list with items from list.
     */
    private void populateList() {
        // Called only from onCreateView after its null check, so adapter is non-null on every path
        // through this method.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The empty message is shown once, when the bound list has zero items, and is not hidden
        // afterwards.
        if (adapter.getItemCount() == 0) {
            empty_response_trackingmethods.setVisibility(View.VISIBLE);
        }
    }

    public ChooseTrackingMethodFragment() { }

    /**
     * Creates a new instance of the fragment with the given adapter
     * @param adapter TrackingMethodAdapter
     * @return ChooseTrackingMethodFragment
     */
    public ChooseTrackingMethodFragment newInstance(TrackingMethodAdapter adapter) {
        // Returns a new fragment and leaves the receiver as it was; the adapter is kept only in
        // memory.
        ChooseTrackingMethodFragment fragment = new ChooseTrackingMethodFragment();
        fragment.setAdapter(adapter);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

// FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system recreates the fragment through the empty constructor, so adapter would be
        // null; the dialog closes instead.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ChooseTrackingMethodFragment on the parent Container
        View view = inflater.inflate(R.layout.fragment_choose_trackingmethod, container, false);

        // Perform Butterknife binding on this Fragment.
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.tracking_location_accuracy_title));

        // Listeners
        close_section.setOnClickListener((v) -> {
            dismiss();
        });

        // With no adapter, populateList is skipped, so the list stays unbound and the empty
        // message keeps its layout visibility.
        if (adapter != null) {
            populateList();
        }

        return view;
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
