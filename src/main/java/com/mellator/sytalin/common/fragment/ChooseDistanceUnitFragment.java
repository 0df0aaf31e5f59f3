/*
 * Shows a full-screen dialog listing distance units from an adapter supplied by the caller.
 * newInstance builds the fragment and stores the adapter. onCreateView then inflates and binds the
 * views, makes the close area dismiss the dialog, and calls populateList to attach the adapter to
 * the RecyclerView. The adapter is held only in a field, so a copy rebuilt from saved state
 * dismisses itself in onCreate.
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
import com.mellator.sytalin.common.adapters.DistanceUnitAdapter;

public class ChooseDistanceUnitFragment extends RootFragment {
    // Variables
    private DistanceUnitAdapter adapter;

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
    @BindView(R.id.empty_response_distance_unit)
    TextView empty_response_distance_unit;

// INITIALISERS

    /**
     * Sets up the adapter by assigned the set adapter.
     * @param adapter DistanceUnitAdapter
     */
    private void setAdapter(DistanceUnitAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets the loading progress bar to visible/hidden depending on the result forwarded
     * @param shouldLoad boolean
     */
    private void setLoading(boolean shouldLoad) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(shouldLoad ? View.VISIBLE : View.GONE);
    }

    /**
     * Populates the list with items from list.
     */
    private void populateList() {
        // Both visibility calls run in the same synchronous call, so the bar is hidden again by
        // the time this method returns.
        setLoading(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setLoading(false);

        // Needs a non-null adapter. The empty message depends on the count at binding time and is
        // never hidden again here.
        if (adapter.getItemCount() == 0) {
            empty_response_distance_unit.setVisibility(View.VISIBLE);
        }
    }

    public ChooseDistanceUnitFragment() { }

    /**
     * Returns a separate fragment and leaves the receiver untouched; the adapter goes into the new
     * fragment's field, not its arguments.
     */
    public ChooseDistanceUnitFragment newInstance(DistanceUnitAdapter adapter) {
        ChooseDistanceUnitFragment fragment = new ChooseDistanceUnitFragment();
        fragment.setAdapter(adapter);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

// FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system recreated the fragment through the empty constructor,
        // so adapter is null and the dialog closes instead of running without it.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ChooseDistanceUnitFragment on the parent Container
        View view = inflater.inflate(R.layout.fragment_choose_distance_unit, container, false);

        // Perform Butterknife binding on this Fragment.
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_distance_unit));

        // Listeners
        close_section.setOnClickListener((v) -> {
            dismiss();
        });

        populateList();

        return view;
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
