/*
 * Shows one medical condition node as a full-screen dialog with its title, a list of its child
 * nodes and a link to the terms of use. newInstance builds a fresh fragment, applies the dialog
 * style and stores the node. onCreateView sends an analytics event with the node's key, fills the
 * list behind the adapter, and wires the close and terms actions. The node survives recreation:
 * onSaveInstanceState writes it as Gson JSON and onCreate reads it back.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.MedicalConditionContentAdapter;
import com.google.gson.Gson;
import com.sytalin.sdk.MedicalConditionNode;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalConditionItemFragment extends DialogFragment {

    @BindView(R.id.action_close_section)
    RelativeLayout action_close_section;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.terms)
    TextView terms;

    /**
     * Must be set before onCreateView runs, either by newInstance or by the restore in onCreate,
     * because onCreateView reads its key, title and children without a null check.
     */
    private MedicalConditionNode conditionNode;
    /**
     * The adapter holds this same list, so filling it and then notifying the adapter updates the
     * rows.
     */
    private List<MedicalConditionNode> children = new ArrayList<>();

    private MedicalConditionContentAdapter contentAdapter;

    private void setNode(MedicalConditionNode node) {
        conditionNode = node;
    }

    private void refreshContent() {
        contentAdapter.notifyDataSetChanged();
    }

    /**
     * Called on an existing instance but returns a separate new fragment; the instance it is
     * called on is left unchanged.
     */
    public MedicalConditionItemFragment newInstance(MedicalConditionNode node) {
        MedicalConditionItemFragment f = new MedicalConditionItemFragment();
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
        f.setNode(node);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when a non-empty saved JSON string exists; otherwise the node set by
        // newInstance is kept.
        if (savedInstanceState != null) {
            String conditionNodeString = savedInstanceState.getString("conditionNode");
            if (conditionNodeString != null && conditionNodeString.length() > 0) {
                Gson gson = new Gson();
                conditionNode = gson.fromJson(conditionNodeString, MedicalConditionNode.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_medical_common_item, viewGroup, false);
        ButterKnife.bind(this, rootView);

        JSONObject properties = new JSONObject();
        // A failure while adding the key is logged, and the event is still sent with whatever
        // properties were put.
        try {
            properties.put("condition", conditionNode.getKey());
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("MedicalCondItemFrag",
                    e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        Sytalin.addAnalytics(getActivity().getApplicationContext(),
                "medical.condition.detail.open", properties);

        // Copies the node's child array into the list the adapter shows.
        children.addAll(Arrays.asList(conditionNode.getChildrenMedicalConditionNodes()));

        contentAdapter = new MedicalConditionContentAdapter(children);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(contentAdapter);

        title.setText(conditionNode.getTitle());

        terms.setText(R.string.terms_of_service);

        action_close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the end-user license agreement as a further dialog on the activity's
                // fragment manager, under the tag "terms".
                TermsOfUseFragment dialog = new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.EULA);
                dialog.show(getActivity().getSupportFragmentManager(), "terms");
            }
        });

        // Notifies the adapter only after the list is filled and the adapter attached, so the rows
        // show the children.
        refreshContent();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        // Uses the same key, conditionNode, that onCreate reads back.
        outState.putString("conditionNode", gson.toJson(conditionNode));
    }
}
