/*
 * Shows customer-defined threat types in the same row layout and view ids as ThreatTypesAdapter,
 * so the two fill identical rows. The list is held as given, and rows have no click handling.
 */
package com.mellator.sytalin.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.sytalin.sdk.CustomThreatType;

import java.util.List;

/** An incident's customer threat types, each with its icon, when it has one, and description. */
public class ThreatTypesCustomAdapter extends RecyclerView.Adapter<ThreatTypesCustomAdapter.ViewHolder> {

    private final List<CustomThreatType> threatTypes;

    public ThreatTypesCustomAdapter(List<CustomThreatType> threatTypes) {
        this.threatTypes = threatTypes;
    }

    @Override
    public int getItemCount() {
        return threatTypes.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_threattype, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CustomThreatType threatType = threatTypes.get(position);
        // The icon is a bitmap carried by the type itself; a type without one gets the generic
        // severity drawable.
        if (threatType.getIcon() != null) {
            holder.icon.setImageBitmap(threatType.getIcon());
        } else {
            // Setting an image in both branches keeps a recycled row from showing the previous
            // type's bitmap.
            holder.icon.setImageResource(R.drawable.alert_detail_severity);
        }
        holder.title.setText(threatType.getDescription());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.threattype_icon);
            title = itemView.findViewById(R.id.threattype_title);
        }
    }
}
