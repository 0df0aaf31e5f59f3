/*
 * Binds each SubscriptionMetaData to a row whose icon and kind label are both chosen by Utils from
 * the item, plus a title line. The list is stored as given, so the caller keeps ownership and must
 * notify the adapter after changing it. Row clicks go to the one listener set with
 * setOnItemClickListener, which can turn the position back into an item with getItem.
 */
package com.mellator.sytalin.common.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.SubscriptionMetaData;

import java.util.List;

/** The user's resources: links, agreement PDFs and HTML pages, each with its kind's icon. */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ViewHolder> {

    private final List<SubscriptionMetaData> items;
    private final Activity activity;
    private OnItemClickListener itemClickListener;

    public ResourceAdapter(List<SubscriptionMetaData> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public SubscriptionMetaData getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity rather than the parent's context, so rows take the activity's
        // theme.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_resource, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SubscriptionMetaData item = items.get(position);
        holder.icon.setImageResource(Utils.getResourceTypeButtonIcon(item));
        // An empty title falls back to the description, e.g. a PDF with title "" shows its
        // description instead; the title must not be null, since isEmpty is called on it.
        holder.title.setText(item.getTitle().isEmpty() ? item.getDescription() : item.getTitle());
        holder.type.setText(Utils.getResourceTypeButtonText(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored; the position is read at tap time so it
                // matches the row's current place.
                if (itemClickListener != null) itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView type;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.resource_icon);
            title = itemView.findViewById(R.id.resource_title);
            type = itemView.findViewById(R.id.resource_type);
        }
    }
}
