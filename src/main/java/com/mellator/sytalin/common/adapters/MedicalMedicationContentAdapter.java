/*
 * Shows a list of MedicationNode entries, each as a title over HTML-rendered content whose links
 * can be tapped. There is no filtering or row click handling. The list passed in is read directly,
 * so the caller has to notify the adapter after changing it.
 */
package com.mellator.sytalin.common.adapters;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.MedicationNode;

import java.util.List;

public class MedicalMedicationContentAdapter extends RecyclerView.Adapter<MedicalMedicationContentAdapter.ViewHolder> {

    private final List<MedicationNode> medications;

    public MedicalMedicationContentAdapter(List<MedicationNode> medications) {
        this.medications = medications;
    }

    private MedicationNode getMedication(int position) {
        return medications.get(position);
    }


    @Override
    public int getItemCount() {
        return medications.size();
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Uses the holder's current adapter position instead of the position argument.
        MedicationNode node = getMedication(holder.getAdapterPosition());
        holder.tw_title.setText(node.getTitle());
        // Content markup is rendered through Utils.setHtml.
        Utils.setHtml(node.getContent(), holder.tw_content);
        // LinkMovementMethod lets taps on links inside the rendered HTML open them. Without it,
        // links only display as text.
        holder.tw_content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the row root's layout_ attributes are not applied and the RecyclerView
        // gives the view default layout params.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contentnode, null);
        return new MedicalMedicationContentAdapter.ViewHolder(itemLayoutView);
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R2.id.tw_title_cn)
        TextView tw_title;
        @BindView(R2.id.tw_content_cn)
        TextView tw_content;

        public ViewHolder(View view) {
            super(view);
            // Fills tw_title and tw_content through the matching ViewBinding class.
            ButterKnife.bind(this, view);
        }
    }
}
