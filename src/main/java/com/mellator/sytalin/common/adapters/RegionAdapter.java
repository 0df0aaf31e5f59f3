/*
 * Keeps shownRegions as the working list: filter rebuilds it from displayedRegions, and every
 * position, count and click in this adapter refers to it. Each row gets a name looked up in
 * descriptions, a flag and, only in multi-select mode, a check mark and an optional header. The
 * constructor and setParameters both end with filter(""), so the full displayed list shows until a
 * search narrows it. Clicks report the holder's current adapter position, which the caller must
 * resolve through getItem rather than through its own displayed list.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.BasicInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The regions to choose from, by their localized names, filtered by the search text. In
 * multi-select mode the selected regions are checked, and the header region starts the regions
 * that are not selected.
 */
public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.ViewHolder> {

    /**
     * Maps a region's description to its localized name; getName shows the description itself for
     * any region missing from this map.
     */
    private final LinkedHashMap<String, String> descriptions;
    private final boolean multiSelectMode;
    private final ArrayList<BasicInformation> displayedRegions;
    /**
     * The filtered subset of displayedRegions, kept in their original order; cleared and refilled
     * by each call to filter.
     */
    private final ArrayList<BasicInformation> shownRegions = new ArrayList<>();
    /**
     * Replaced, not merged, by setParameters; rows test membership with contains, so matching
     * depends on BasicInformation equality.
     */
    private ArrayList<BasicInformation> selectedRegions;
    private ArrayList<BasicInformation> headerRegions;
    private OnItemClickListener itemClickListener;

    public RegionAdapter(Context context, LinkedHashMap<String, String> descriptions, boolean multiSelectMode,
                         LinkedHashMap<String, BasicInformation> allRegions, ArrayList<BasicInformation> displayedRegions,
                         ArrayList<BasicInformation> selectedRegions, ArrayList<BasicInformation> headerRegions) {
        this.descriptions = descriptions;
        this.multiSelectMode = multiSelectMode;
        this.displayedRegions = displayedRegions;
        this.selectedRegions = selectedRegions;
        this.headerRegions = headerRegions;
        // Fills shownRegions before the first bind; without it getItemCount would report 0 and the
        // list would start empty.
        filter("");
    }

    private String getName(BasicInformation region) {
        String name = descriptions.get(region.getDescription());
        return name != null ? name : region.getDescription();
    }

    /** Shows the regions whose name contains the text, in any case. */
    public void filter(String text) {
        // Both the query and each name are lowercased with the device locale, so "fr" matches
        // "France"; an empty query matches every region, because every string contains "".
        String query = text.toLowerCase(Locale.getDefault());
        shownRegions.clear();
        for (BasicInformation region : displayedRegions) {
            if (getName(region).toLowerCase(Locale.getDefault()).contains(query)) {
                shownRegions.add(region);
            }
        }
        // The whole list is redrawn because the filtered list can change at any position.
        notifyDataSetChanged();
    }

    public void setParameters(ArrayList<BasicInformation> selectedRegions, ArrayList<BasicInformation> headerRegions) {
        this.selectedRegions = selectedRegions;
        this.headerRegions = headerRegions;
        // Refiltering with "" drops any earlier search from shownRegions, so the new selection and
        // header markers show against every displayed region.
        filter("");
    }

    public BasicInformation getItem(int position) {
        return shownRegions.get(position);
    }

    @Override
    public int getItemCount() {
        return shownRegions.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_region, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        BasicInformation region = shownRegions.get(position);
        holder.name.setText(getName(region));
        holder.flag.setImageBitmap(region.getFlag());
        // The header shows only in multi-select mode on a region listed in headerRegions; every
        // bind sets it either way, so a recycled row never keeps another region's header.
        holder.header.setVisibility(multiSelectMode && headerRegions.contains(region) ? View.VISIBLE : View.GONE);
        holder.check.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
        // The check image is set even when the check is GONE, so switching into multi-select mode
        // needs no extra pass.
        holder.check.setImageResource(selectedRegions.contains(region) ? R.drawable.heart_check_icon : R.drawable.heart_uncheck_icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so a row
                // that has moved still reports its current index; RecyclerView gives NO_POSITION
                // (-1) while the row is being removed.
                if (itemClickListener != null) itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView header;
        final ImageView flag;
        final TextView name;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.region_header);
            flag = itemView.findViewById(R.id.region_item_flag);
            name = itemView.findViewById(R.id.region_item_name);
            check = itemView.findViewById(R.id.region_item_check);
        }
    }
}
