/*
 * Shows the customer groups from a CustomerGroupAdapter given to newInstance in a dialog list,
 * with no search. onCreateView binds the views, sets the title and close action, and attaches the
 * adapter through setupList. As in the other choosers, a fragment recreated from saved state
 * dismisses itself because the adapter is kept only in a field.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.CustomerGroupAdapter;

public class ChooseCustomerGroupFragment extends RootFragment {

    //region Properties
    private CustomerGroupAdapter adapter;

    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.empty_response_customergroups) TextView empty_response_customergroups;
    @BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;

    @BindView(R.id.action_left) ImageView action_left;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    @BindView(R.id.close_section) RelativeLayout close_section;
    //endregion

    //region Fragment Helpers

    private void setAdapter(CustomerGroupAdapter adapter) {
        this.adapter = adapter;
    }

    private void showLoading(boolean showLoading) {
        // Only the progress bar is toggled, since this dialog has no search box.
        if(showLoading) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);
    }

    /**
     * setupList requires a non-null adapter; it shows the empty label when the adapter has no
     * items.
     */
    private void setupList() {
        showLoading(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        showLoading(false);
        if(adapter.getItemCount() == 0)
            empty_response_customergroups.setVisibility(View.VISIBLE);
    }

    //endregion

    //region Fragment State
    public ChooseCustomerGroupFragment newInstance(CustomerGroupAdapter adapter) {
        ChooseCustomerGroupFragment frag = new ChooseCustomerGroupFragment();
        frag.setAdapter(adapter);

        int style = DialogFragment.STYLE_NORMAL;
        frag.setStyle(style, R.style.Theme_CustomTheme);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance has lost its adapter, so it closes rather than calling setupList
        // with a null adapter.
        if(savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_choose_customergroup, container, false);
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(getString(R.string.title_choose_customergroup));

        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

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

}
