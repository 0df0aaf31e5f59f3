/*
 * Shows a full-screen dialog listing languages from a caller-supplied adapter, with a search box
 * that filters the list as the user types. newInstance stores the adapter, and onCreateView binds
 * the views, wires the close area and attaches the search watcher before populateList binds the
 * list. The watcher and populateList both call filter on the same adapter field, so they share its
 * filtered state. A fragment recreated from saved state has no adapter and dismisses itself in
 * onCreate.
 */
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
import com.mellator.sytalin.common.adapters.LanguageAdapter;

public class ChooseLanguageFragment extends RootFragment {

    // Variables
    private LanguageAdapter adapter;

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
    @BindView(R.id.empty_response_languages)
    TextView empty_response_languages;

// INITIALISERS

    /**
     * Sets up the adapter by assigned the set adapter.
     * @param adapter LanguageAdapter
     */
    private void setAdapter(LanguageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets the loading progress bar to visible/hidden depending on the result forwarded
     * @param shouldLoad boolean
     */
    private void setLoading(boolean shouldLoad) {
        // The search box and progress bar swap places, so no query can be typed while loading and
        // the box returns once loading ends.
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
        // The work here is synchronous, so the search box is visible again by the time this method
        // returns.
        setLoading(true);

        // Filtering with an empty query before binding starts the list from a blank search, in
        // step with the search box.
        if (this.adapter != null) {
            this.adapter.filter("");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setLoading(false);

        // Needs a non-null adapter. The empty message reflects the count after the blank filter
        // and is not refreshed when later searches change that count.
        if (adapter.getItemCount() == 0) {
            empty_response_languages.setVisibility(View.VISIBLE);
        }
    }

    public ChooseLanguageFragment() { }

    /**
     * Creates a new instance of the fragment with the given adapter
     * @param adapter LanguageAdapter
     * @return ChooseLanguageFragment
     */
    public ChooseLanguageFragment newInstance(LanguageAdapter adapter) {
        // Builds a separate fragment; the receiver is unchanged and only the new fragment's field
        // holds the adapter.
        ChooseLanguageFragment fragment = new ChooseLanguageFragment();
        fragment.setAdapter(adapter);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

// FRAGMENT LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation goes through the empty constructor and leaves adapter null, so the dialog
        // dismisses itself.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ChooseLanguageFragment on the parent Container
        View view = inflater.inflate(R.layout.fragment_choose_language, container, false);

        // Perform Butterknife binding on this Fragment.
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_language));

        // Listeners
        close_section.setOnClickListener((v) -> {
            dismiss();
        });

        // Main Search
        search_input.addTextChangedListener(new LanguageSearchWatcher(search_input));

        // filter("") inside populateList is called on the adapter directly, not through the text
        // field, so the watcher attached above does not fire for it.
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
    private class LanguageSearchWatcher implements TextWatcher {
        private final EditText editText;
        private final int mode;

        public LanguageSearchWatcher(EditText editText) {
            this.editText = editText;
            this.mode = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit passes the whole current text, not only the changed part, so clearing the
            // box passes an empty string.
            if (adapter != null) {
                adapter.filter(s.toString());
            }
        }
    }
}
