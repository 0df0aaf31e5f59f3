/*
 * Shows one medication node as a full-screen dialog with its title, a list of its child medication
 * nodes and a terms-of-use link. newInstance creates a new fragment, applies the dialog style and
 * stores the node, and the node is kept across recreation as Gson JSON. onCreateView first fills
 * the children list, then sends an analytics event with the node's key. It then attaches the
 * adapter to that list, sets the title and wires the close and terms actions.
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
import com.mellator.sytalin.common.adapters.MedicalMedicationContentAdapter;
import com.google.gson.Gson;
import com.sytalin.sdk.MedicationNode;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalMedicationItemFragment extends DialogFragment {

    @BindView(R.id.action_close_section)
    RelativeLayout action_close_section;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.terms)
    TextView terms;

    /**
     * Read without a null check in onCreateView, so newInstance or the restore in onCreate has to
     * supply it first.
     */
    private MedicationNode medicationNode;
    /**
     * Shared with the adapter, which shows whatever this list holds when notified.
     */
    private List<MedicationNode> children = new ArrayList<>();

    private MedicalMedicationContentAdapter medicationAdapter;

    private void setNode(MedicationNode node) {
        medicationNode = node;
    }

    private void refreshContent() {
        medicationAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new fragment and does not change the instance it is called on.
     */
    public MedicalMedicationItemFragment newInstance(MedicationNode node) {
        MedicalMedicationItemFragment f = new MedicalMedicationItemFragment();
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
        f.setNode(node);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a saved, non-empty JSON string replaces the node; otherwise the node set by
        // newInstance remains.
        if (savedInstanceState != null) {
            String medicationNodeString = savedInstanceState.getString("medicationNode");
            if (medicationNodeString != null && medicationNodeString.length() > 0) {
                Gson gson = new Gson();
                medicationNode = gson.fromJson(medicationNodeString, MedicationNode.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_medical_common_item, container, false);
        ButterKnife.bind(this, rootView);

        // Here the children are copied before the analytics event, unlike the condition dialog,
        // but both steps happen before the adapter is created.
        children.addAll(Arrays.asList(medicationNode.getChildrenMedicationNodes()));

        JSONObject properties = new JSONObject();
        // If adding the key fails, the error is logged and the event is still sent with the
        // properties added so far.
        try {
            properties.put("medication", medicationNode.getKey());
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("MedicalMedItemFrag",
                    e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        Sytalin.addAnalytics(getActivity().getApplicationContext(),
                "medical.medication.detail.open", properties);

        medicationAdapter = new MedicalMedicationContentAdapter(children);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(medicationAdapter);

        title.setText(medicationNode.getTitle());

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
                // Shows the EULA document as a further dialog under the tag "terms" on the
                // activity's fragment manager.
                TermsOfUseFragment dialog = new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.EULA);
                dialog.show(getActivity().getSupportFragmentManager(), "terms");
            }
        });

        // Notifies after the adapter is attached, so the list filled above is drawn.
        refreshContent();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        // Stored under medicationNode, the key onCreate reads.
        outState.putString("medicationNode", gson.toJson(medicationNode));
    }
}
