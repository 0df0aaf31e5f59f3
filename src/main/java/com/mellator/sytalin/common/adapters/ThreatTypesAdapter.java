/*
 * Binds each Sytalin.ThreatType to a row whose icon and title are both resource ids chosen by
 * Utils from the type. There is no click listener and no getItem, so the rows are display only. It
 * shares the list_item_threattype layout and view ids with ThreatTypesCustomAdapter, so either can
 * fill the same list.
 */
package com.mellator.sytalin.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import java.util.List;

/** An incident's threat types, each with its icon and name. */
public class ThreatTypesAdapter extends RecyclerView.Adapter<ThreatTypesAdapter.ViewHolder> {

    private final List<Sytalin.ThreatType> threatTypes;

    public ThreatTypesAdapter(List<Sytalin.ThreatType> threatTypes) {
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
        Sytalin.ThreatType threatType = threatTypes.get(position);
        // Both values are set on every bind, so a recycled row never shows the previous type's
        // icon or title.
        holder.icon.setImageResource(Utils.getThreatTypeIcon(threatType));
        holder.title.setText(Utils.getThreatTypeTitle(threatType));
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
