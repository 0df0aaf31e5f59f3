/*
 * Shows a searchable list of the medication nodes handed to newInstance, and opens a detail dialog
 * for a tapped entry. newInstance stores the array in a field before any view exists. onCreateView
 * copies the array into the list given to the adapter, wires the RecyclerView, and attaches a text
 * watcher that sends each edit of the search box to the adapter's filter. When the array is null
 * or empty, no adapter is built, the no-content text is shown and the search box is hidden.
 * onDestroyView empties the list, so a later onCreateView refills it from the array.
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

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.MedicalMedicationsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.MedicationNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreChildMedicalChildMedicationFragment extends RootFragment {

    @BindView(R.id.tw_no_content)
    TextView tw_no_content;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.search_input)
    EditText search_input;
    @BindView(R.id.search_container)
    LinearLayout search_container;

    /**
     * Rows given to the adapter; the click handler looks up tapped entries by position in this
     * list.
     */
    private final List<MedicationNode> medications = new ArrayList<>();
    private MedicalMedicationsAdapter adapter;
    /**
     * Set only through newInstance; it stays null when the fragment is created any other way,
     * which leads to the empty-state branch.
     */
    private MedicationNode[] nodes = null;

    private void setNodes(MedicationNode[] nodes) {
        this.nodes = nodes;
    }

    /**
     * Hands the array over through a field rather than fragment arguments, so it exists only on
     * this instance object.
     */
    public static MoreChildMedicalChildMedicationFragment newInstance(MedicationNode[] _nodes) {
        MoreChildMedicalChildMedicationFragment fragment = new MoreChildMedicalChildMedicationFragment();
        fragment.setNodes(_nodes);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_medical_child_medication, container, false);
        ButterKnife.bind(this, view);

        // Set-Up Search Input and Listener
        search_input.addTextChangedListener(new SearchTextWatcher(search_input));

        // An adapter is built only for a non-empty array; otherwise adapter stays null, and the
        // text watcher and onDestroyView check for that before using it.
        if (nodes != null && nodes.length > 0) {
            // Appends rather than replaces: this relies on onDestroyView having emptied the list,
            // or a recreated view would show every node twice.
            medications.addAll(Arrays.asList(nodes));

            adapter = new MedicalMedicationsAdapter(medications);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(adapter);

            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    MedicationNode node = medications.get(position);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Opens the entry as a dialog through the activity's fragment manager, with no
                    // tag.
                    MedicalMedicationItemFragment f = new MedicalMedicationItemFragment().newInstance(node);
                    f.show(fragmentManager, null);
                }
            });
        } else {
            // Empty state: the message is shown and the search box hidden, since there is nothing
            // to filter.
            tw_no_content.setVisibility(View.VISIBLE);
            search_container.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // The list is cleared before notifying so the adapter matches the emptied list; the
            // next onCreateView refills it from nodes.
            medications.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        private final int mode;
        private final EditText editText;

        public SearchTextWatcher(EditText edit_text) {
            super();
            editText = edit_text;
            mode = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int after, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including clearing the box, and passes the full current text;
            // with no adapter (empty array), edits are ignored.
            if (adapter != null) adapter.filter(s.toString());
        }
    }
}
