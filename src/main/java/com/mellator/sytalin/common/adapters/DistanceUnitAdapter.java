/*
 * Displays plain unit strings in a RecyclerView, one TextView per row, reading the caller's list
 * directly. Taps are debounced to at most one per second and passed with the holder's current
 * adapter position. They go to a listener kept in a static field and so shared by all instances,
 * and that listener must be set before a tap is accepted.
 */
package com.mellator.sytalin.common.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class DistanceUnitAdapter extends RecyclerView.Adapter<DistanceUnitAdapter.ViewHolder> {

    private final List<String> units;
    private final Context context;

    private static OnItemClickListener itemClickListener;

    private long lastClickTime = 0;

    public DistanceUnitAdapter(ArrayList<String> list, Context context){
        this.units = list;
        this.context = context;
    }

    public String getItem(int position) {
        return units.get(position);
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        // Uses the holder's adapter position rather than i; the tap handler reads it again at tap
        // time.
        final String temp_obj = units.get(holder.getAdapterPosition());

        try {
            holder.UnitName.setText(temp_obj);
            holder.itemView.setBackgroundResource(R.drawable.list_item_border);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Only a gap above 1000 ms counts: a tap 1000 ms after the last one is still
                    // dropped.
                    if(now - lastClickTime > 1000){
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    }
                    // Updated even for dropped taps, so after the first tap, taps spaced 900 ms
                    // apart are all dropped.
                    lastClickTime = now;
                }
            });
        } catch (Exception ignored){
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final Context context = viewGroup.getContext();
        // Inflating without a parent leaves the row's root layout parameters unresolved; the
        // annotation silences lint for it.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_distance_units, null);

        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_title)
        TextView UnitName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
