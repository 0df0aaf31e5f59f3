/*
 * Shows a searchable currency list in a dialog using a CurrencyAdapter supplied by the caller
 * through newInstance. onCreateView binds the views, sets the title and close action, attaches the
 * search watcher and then calls setupList. The adapter lives only in a field, so a recreated
 * instance dismisses itself in onCreate.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.CurrencyAdapter;

@SuppressWarnings("FieldCanBeLocal")
public class ChooseCurrencyFragment extends RootFragment {

    //region Properties
    private CurrencyAdapter adapter;

    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.empty_response_currencies) TextView empty_response_currencies;
    @BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;

    @BindView(R.id.action_left) ImageView action_left;
    @BindView(R.id.search_container) LinearLayout search_container;
    @BindView(R.id.search_input) EditText search_input;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    @BindView(R.id.close_section) RelativeLayout close_section;
    //endregion

    //region Fragment Helpers

    private void setAdapter(CurrencyAdapter adapter) {
        // The adapter must not be null: setupList calls getItemCount on it without a check.
        this.adapter = adapter;
    }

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

    private void setupList() {
        // The list is set up synchronously, so the progress bar is shown and hidden within this
        // call.
        showLoading(true);

        // Clears any filter left from earlier use of the adapter, so the list opens showing every
        // item.
        if(this.adapter != null)
            this.adapter.filter("");

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        showLoading(false);
        // The empty label is only turned on here and is never hidden again.
        if(adapter.getItemCount() == 0)
            empty_response_currencies.setVisibility(View.VISIBLE);
    }

    //endregion

    //region Fragment State
    public ChooseCurrencyFragment newInstance(CurrencyAdapter adapter) {
        // Builds and returns a new dialog; this instance is not changed.
        ChooseCurrencyFragment frag = new ChooseCurrencyFragment();
        frag.setAdapter(adapter);

        int style = DialogFragment.STYLE_NORMAL;
        frag.setStyle(style, R.style.Theme_CustomTheme);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the adapter field is empty, so the dialog closes instead of failing in
        // setupList.
        if(savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_currency, container, false);
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_currency));

        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        search_input.addTextChangedListener(new CurrencySearchWatcher(search_input));

        setupList();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //endregion

    private class CurrencySearchWatcher implements TextWatcher {
        private final int mode;
        private final EditText searchInput;

        public CurrencySearchWatcher(EditText searchInput) {
            this.searchInput = searchInput;
            mode = 1;
        }

        /**
         * Sends the full text to the adapter's filter after each edit; an empty box means
         * filter("").
         */
        public void afterTextChanged(Editable s) {
            if(adapter != null) {
                adapter.filter(s.toString());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
