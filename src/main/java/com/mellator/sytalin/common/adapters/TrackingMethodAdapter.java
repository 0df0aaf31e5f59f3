/*
 * Binds each Configuration.TrackingMethod to a single title line and marks the row whose method
 * equals configuration.mTrackingMethod as selected. The title for each method comes from
 * getTitle's switch. Clicks report the row's current adapter position, which getItem turns back
 * into a method; applying the choice and redrawing the rows is left to the listener.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.Configuration;

import java.util.ArrayList;

/** The tracking methods the user may pick; the configured one is shown selected. */
public class TrackingMethodAdapter extends RecyclerView.Adapter<TrackingMethodAdapter.ViewHolder> {

    /**
     * May be null, in which case no row is marked selected.
     */
    private final Configuration configuration;
    private final ArrayList<Configuration.TrackingMethod> methods;
    private final Context context;
    private OnItemClickListener itemClickListener;

    public TrackingMethodAdapter(Configuration configuration, ArrayList<Configuration.TrackingMethod> methods, Context context) {
        this.configuration = configuration;
        this.methods = methods;
        this.context = context;
    }

    public Configuration.TrackingMethod getItem(int position) {
        return methods.get(position);
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the distance-units row layout, which provides the one title view this adapter
        // fills.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_distance_units, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Configuration.TrackingMethod method = methods.get(position);
        holder.title.setText(getTitle(method));
        // Compares enum constants by identity, e.g. with CITY configured only the CITY row is
        // selected; the state is set on every bind, so a recycled row drops an earlier selection.
        holder.itemView.setSelected(configuration != null && method == configuration.mTrackingMethod);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    /**
     * PRECISE, CITY, SUBREGION and COUNTRY get their own titles; any other constant falls to the
     * disabled title.
     */
    private static int getTitle(Configuration.TrackingMethod method) {
        switch (method) {
            case PRECISE: return R.string.tracking_method_precise_title;
            case CITY: return R.string.tracking_method_city_title;
            case SUBREGION: return R.string.tracking_method_subregion_title;
            case COUNTRY: return R.string.tracking_method_country_title;
            default: return R.string.tracking_method_disabled_title;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_title);
        }
    }
}
