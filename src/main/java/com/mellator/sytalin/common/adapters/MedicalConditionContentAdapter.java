/*
 * Shows a list of MedicalConditionNode entries, each as a plain title over an HTML-rendered
 * content block. There is no filtering or tap handling. The list passed in is read directly, so
 * changes to it show only after the caller notifies the adapter.
 */
package com.mellator.sytalin.common.adapters;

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
import com.sytalin.sdk.MedicalConditionNode;

import java.util.List;

public class MedicalConditionContentAdapter extends RecyclerView.Adapter<MedicalConditionContentAdapter.ViewHolder> {

    private final List<MedicalConditionNode> nodes;

    public MedicalConditionContentAdapter(List<MedicalConditionNode> nodes) {
        this.nodes = nodes;
    }

    private MedicalConditionNode getNode(int position) {
        return nodes.get(position);
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the node at the holder's current adapter position, not at the position argument.
        MedicalConditionNode node = getNode(holder.getAdapterPosition());
        holder.tw_title.setText(node.getTitle());
        // Content goes through Utils.setHtml so its markup is rendered rather than shown as raw
        // tags.
        Utils.setHtml(node.getContent(), holder.tw_content);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout_ attributes on the row's root are not applied, and the
        // RecyclerView supplies default layout params instead.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contentnode, null);
        return new ViewHolder(itemLayoutView);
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
