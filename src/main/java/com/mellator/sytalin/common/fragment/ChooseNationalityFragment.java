package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.NationalityProfileAdapter;

/**
 * Lists countries from an adapter handed in through newInstance and filters them by the search
 * box. The adapter is held only in a field and is not kept in the arguments.
 */
public class ChooseNationalityFragment extends RootFragment {

    // Variables
    private NationalityProfileAdapter adapter;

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
    @BindView(R.id.search_container)
    LinearLayout search_container;
    @BindView(R.id.search_input)
    EditText search_input;
    @BindView(R.id.empty_response_countries)
    TextView empty_response_countries;

// INITIALISERS

    /**
     * Sets up the adapter by assigned the set adapter.
     * @param adapter NationalityProfileAdapter
     */
    private void setAdapter(NationalityProfileAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets the loading progress bar to visible/hidden depending on the result forwarded
     * @param shouldLoad boolean
     */
    private void setLoading(boolean shouldLoad) {
        // The search box and the progress bar trade visibility, so exactly one of them is shown.
        if (shouldLoad) {
            search_container.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            search_container.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Populates the list with items from list.
     */
    private void populateList() {
        // Both loading calls run in one pass, so the bar ends hidden and the search box shown.
        setLoading(true);

        // Applied before the adapter is attached, so the list starts from an empty query.
        if (this.adapter != null) {
            this.adapter.filter("");
        }

        // Only reached from onCreateView, after attachment, so getActivity() is available.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setLoading(false);

        // Shown from the count at this moment only. Later filtering from the search box does not
        // hide or show it.
        if (adapter != null && adapter.getItemCount() == 0) {
            empty_response_countries.setVisibility(View.VISIBLE);
        }
    }

    public ChooseNationalityFragment() { }

    /**
     * Creates a new instance of the fragment with the given adapter
     * @param adapter NationalityProfileAdapter
     * @return ChooseNationalityFragment
     */
    public ChooseNationalityFragment newInstance(NationalityProfileAdapter adapter) {
        // Returns a new fragment and leaves the receiver as it was. The adapter should be
        // non-null, or the list stays empty.
        ChooseNationalityFragment fragment = new ChooseNationalityFragment();
        fragment.setAdapter(adapter);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

// FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only newInstance supplies the adapter, so a recreated instance has none and closes
        // itself.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ChooseNationalityFragment on the parent Container
        View view = inflater.inflate(R.layout.fragment_choose_nationality, container, false);

        // Perform Butterknife binding on this Fragment.
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_cor));

        // Listeners
        close_section.setOnClickListener((v) -> {
            dismiss();
        });

        // Main Search
        search_input.addTextChangedListener(new NationalitySearchWatcher(search_input));

        // Needs the views bound above. It calls filter directly rather than through the watcher.
        populateList();

        return view;
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Filters the list by the search input
     * Triggers on each keystroke
     */
    private class NationalitySearchWatcher implements TextWatcher {
        private final EditText editText;
        private final int mode;

        public NationalitySearchWatcher(EditText editText) {
            this.editText = editText;
            this.mode = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        /**
         * Uses the full current text, not the edited range, so pasting or deleting several
         * characters filters the same way as typing one.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // No filtering while no adapter is set.
            if (adapter != null) {
                adapter.filter(s.toString());
            }
        }
    }
}
