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
import com.mellator.sytalin.common.adapters.GenderAdapter;

/**
 * Lists genders from an adapter handed in through newInstance. The adapter lives only in a field
 * and is not kept in the arguments.
 */
public class ChooseGenderFragment extends RootFragment {

    // Variables
    private GenderAdapter adapter;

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
    @BindView(R.id.empty_response_genders)
    TextView empty_response_genders;

// INITIALISERS

    /**
     * Sets up the adapter by assigned the set adapter.
     * @param adapter GenderAdapter
     */
    private void setAdapter(GenderAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets the loading progress bar to visible/hidden depending on the result forwarded
     * @param shouldLoad boolean
     */
    private void setLoading(boolean shouldLoad) {
        progressBar.setVisibility(shouldLoad ? View.VISIBLE : View.GONE);
    }

    /**
     * Populates the list with items from list.
     */
    private void populateList() {
        // Both calls happen in one pass, so the bar always ends hidden.
        setLoading(true);
        // Called only from onCreateView, when the fragment is attached, so getActivity() is set.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setLoading(false);

        // The label is only ever made visible here and is not hidden again.
        if (adapter.getItemCount() == 0) {
            empty_response_genders.setVisibility(View.VISIBLE);
        }
    }

    public ChooseGenderFragment() { }

    /**
     * Creates a new instance of the fragment with the given adapter
     * @param adapter GenderAdapter
     * @return ChooseGenderFragment
     */
    public ChooseGenderFragment newInstance(GenderAdapter adapter) {
        // This is a fresh fragment, and the receiver stays unchanged. The adapter must be
        // non-null, because populateList calls getItemCount on it without a check.
        ChooseGenderFragment fragment = new ChooseGenderFragment();
        fragment.setAdapter(adapter);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

// FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only newInstance sets the adapter, so a recreated instance has none and dismisses
        // itself.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ChooseGenderFragment on the parent Container
        View view = inflater.inflate(R.layout.fragment_choose_gender, container, false);

        // Perform Butterknife binding on this Fragment.
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_gender));

        // Listeners
        close_section.setOnClickListener((v) -> {
            dismiss();
        });

        // Needs the views bound above.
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
