package com.mellator.sytalin.common.adapters;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.MedicalConditionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists MedicalConditionNode titles, lets callers narrow them with a search string, and reports
 * row taps to a listener. The constructor's list is the live data set and filter changes it in
 * place. arraylist holds the full set copied at construction, and each filter run rebuilds from
 * it. The listener is a per-instance field set through setOnItemClickListener, and it needs to be
 * set before the first tap. Taps pass a one-second throttle first.
 */
public class MedicalConditionsAdapter extends RecyclerView.Adapter<MedicalConditionsAdapter.ViewHolder> {

    private OnItemClickListener itemClickListener;
    private final List<MedicalConditionNode> conditions;
    /**
     * Unfiltered copy taken once in the constructor. Items added to the caller's list later never
     * reappear after filtering.
     */
    private final ArrayList<MedicalConditionNode> arraylist;
    private long lastClickTime = 0;

    public MedicalConditionsAdapter(List<MedicalConditionNode> conditions) {
        this.conditions = conditions;
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(this.conditions);
    }

    /**
     * An empty query restores all of arraylist. Otherwise an entry is kept when its title,
     * lower-cased with the default locale, contains the lower-cased query; for example, "asth"
     * keeps "Asthma". A null searchtext throws before the clear, leaving the list unchanged, and
     * the exception is swallowed.
     */
    public void filter(String searchtext) {
        try {
            String charText = searchtext.toLowerCase(Locale.getDefault());
            conditions.clear();
            if (charText.length() == 0) {
                conditions.addAll(arraylist);
            } else {
                for (MedicalConditionNode country : arraylist) {
                    if (country.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        conditions.add(country);
                    }
                }
            }
            // A full refresh is used because rows may be both removed and re-added.
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public MedicalConditionNode getItem(int position) {
        return conditions.get(position);
    }

    @Override
    public int getItemCount() {
        return conditions.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the item at the holder's current adapter position rather than the position
        // argument.
        final MedicalConditionNode item = conditions.get(holder.getAdapterPosition());
        holder.list_item_title.setText(item.getTitle());
        // A new listener replaces the one left on a recycled holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // A tap counts only after more than 1000 ms since the previous tap, and every tap
                // resets lastClickTime. Taps at t, t+700 and t+1400 ms therefore fire only the
                // first. The listener receives the holder's position at tap time.
                if ((now - lastClickTime) > 1000)
                    itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                lastClickTime = now;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_medical_common, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R2.id.list_item_title)
        TextView list_item_title;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
