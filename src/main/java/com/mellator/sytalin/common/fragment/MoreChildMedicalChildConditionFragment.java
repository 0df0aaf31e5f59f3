/*
 * Shows the medical condition nodes given to newInstance in a searchable vertical list and opens a
 * detail dialog when a node is tapped. onCreateView copies the array into nodeList, which
 * MedicalConditionsAdapter displays, and each edit in the search box passes the full text to the
 * adapter's filter. With a null or empty array it shows the no-content text and hides the search
 * box instead. onDestroyView empties the list and tells the adapter.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.MedicalConditionsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.MedicalConditionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreChildMedicalChildConditionFragment extends RootFragment {

    @BindView(R.id.tw_no_content) TextView tw_no_content;
    @BindView(R.id.search_container) LinearLayout search_container;
    @BindView(R.id.search_input) EditText search_input;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    private MedicalConditionsAdapter adapter;
    /**
     * The same list object is handed to the adapter, so clearing or refilling it changes what the
     * adapter holds.
     */
    private final List<MedicalConditionNode> nodeList = new ArrayList<>();
    private MedicalConditionNode[] nodes = null;

    private void setNodes(MedicalConditionNode[] n) {
        nodes = n;
    }
    /**
     * The nodes are kept only in a field, not in the arguments Bundle.
     */
    public static MoreChildMedicalChildConditionFragment newInstance(MedicalConditionNode[] n) {
        MoreChildMedicalChildConditionFragment moreChildMedicalChildFragment = new MoreChildMedicalChildConditionFragment();
        moreChildMedicalChildFragment.setNodes(n);
        return moreChildMedicalChildFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_more_child_medical_child_medication, container, false);
        ButterKnife.bind(this, view);

        search_input.addTextChangedListener(new SearchTextWatcher(search_input));
        // A null or empty array leaves the adapter null, which turns the search watcher and the
        // cleanup in onDestroyView into no-ops.
        if (nodes != null && nodes.length > 0) {
            // addAll appends to the list; clearing it in onDestroyView keeps a re-created view
            // from showing every node twice.
            nodeList.addAll(Arrays.asList(nodes));
            adapter = new MedicalConditionsAdapter(nodeList);
            LinearLayoutManager linearLayoutManagerVertical = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManagerVertical);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    // The position from the adapter indexes nodeList to pick the node shown in the
                    // MedicalConditionItemFragment dialog.
                    MedicalConditionNode node = nodeList.get(position);
                    new MedicalConditionItemFragment().newInstance(node).show(getActivity().getSupportFragmentManager(), null);
                }
            });
        } else {
            tw_no_content.setVisibility(View.VISIBLE);
            search_container.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the list and notifying the adapter leaves both empty before onCreateView fills
        // them again.
        if (adapter != null) {
            nodeList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        private final EditText input;
        private final int minChars;
        public SearchTextWatcher(EditText field) {
            input = field;
            minChars = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Each edit passes the whole current text, not just the change, and it is ignored when
            // no list was built.
            if (adapter != null) {
                adapter.filter(editable.toString());
            }
        }
    }
}
