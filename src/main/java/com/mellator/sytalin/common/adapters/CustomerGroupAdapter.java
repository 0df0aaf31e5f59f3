/*
 * Lists customer groups in a RecyclerView, showing each group's id as the title and its
 * description only when there is one. The adapter reads the caller's list directly, with no copy
 * or filtering. After a one-second debounce, taps go to a listener held in a static field, so all
 * instances share it. setOnItemClickListener needs to run before the first accepted tap, since the
 * tap handler calls the listener without a null check.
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
import com.sytalin.sdk.CustomerGroup;

import java.util.ArrayList;
import java.util.List;

public class CustomerGroupAdapter extends RecyclerView.Adapter<CustomerGroupAdapter.ViewHolder> {

    private final List<CustomerGroup> customerGroups;
    private final Context context;

    private static OnItemClickListener itemClickListener;

    private long lastClickTime = 0;

    /**
     * The list is kept by reference, so what the caller later puts in it is what the adapter
     * reports.
     */
    public CustomerGroupAdapter(ArrayList<CustomerGroup> list, Context context){
        this.customerGroups = list;
        this.context = context;
    }

    public CustomerGroup getItem(int position) {
        return customerGroups.get(position);
    }

    @Override
    public int getItemCount() {
        return customerGroups.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        final CustomerGroup temp_obj = customerGroups.get(holder.getAdapterPosition());

        try {
            holder.customerGroup.setText(temp_obj.getCustomerGroupId());

            // A null or empty description hides the view with GONE, so the row shrinks to the
            // title. The VISIBLE branch undoes this when a holder hidden for an earlier group is
            // reused.
            String desc = temp_obj.getDescription();
            if(desc == null || desc.length() <= 0){
                holder.customerGroupDesc.setVisibility(View.GONE);
            } else {
                holder.customerGroupDesc.setVisibility(View.VISIBLE);
                holder.customerGroupDesc.setText(temp_obj.getDescription());
            }

            holder.itemView.setBackgroundResource(R.drawable.list_item_border);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Taps at 5000, 5600 and 6700 ms: the first fires, the second is dropped (600
                    // ms), and the third fires, since lastClickTime moved to 5600.
                    if(now - lastClickTime > 1000){
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    }
                    lastClickTime = now;
                }
            });

        } catch (Exception ignored){
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final Context context = viewGroup.getContext();
        // A null parent means the row root's layout parameters are not measured against the
        // RecyclerView; the annotation silences the lint warning.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_customergroup, null);

        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_title)
        TextView customerGroup;

        @BindView(R.id.list_item_desc)
        TextView customerGroupDesc;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
