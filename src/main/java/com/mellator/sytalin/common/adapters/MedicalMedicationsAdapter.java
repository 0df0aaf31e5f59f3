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
import com.sytalin.sdk.MedicationNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists MedicationNode titles, filters them by a search string, and reports row taps to a
 * per-instance listener. The constructor's list is the live data set that filter changes in place.
 * arraylist keeps the full set copied at construction as the source for every filter run. Taps
 * pass a one-second throttle, and the listener needs to be set before the first tap.
 */
public class MedicalMedicationsAdapter extends RecyclerView.Adapter<MedicalMedicationsAdapter.ViewHolder> {

    private OnItemClickListener itemClickListener;
    private final List<MedicationNode> medications;
    /**
     * Full copy made once in the constructor. Later additions to the caller's list are lost after
     * a filter.
     */
    private final ArrayList<MedicationNode> arraylist;
    private long lastClickTime = 0;

    public MedicalMedicationsAdapter(List<MedicationNode> medications) {
        this.medications = medications;
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(this.medications);
    }

    /**
     * An empty query restores everything. Otherwise only entries whose title, lower-cased with the
     * default locale, contains the lower-cased query are kept; for example, "para" keeps
     * "Paracetamol". A null searchtext throws before the clear, so the list stays as it was.
     */
    public void filter(String searchtext) {
        try {
            String charText = searchtext.toLowerCase(Locale.getDefault());
            medications.clear();
            if (charText.length() == 0) {
                medications.addAll(arraylist);
            } else {
                for (MedicationNode country : arraylist) {
                    if (country.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        medications.add(country);
                    }
                }
            }
            // A full refresh, since the contents were rebuilt from scratch.
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public MedicationNode getItem(int position) {
        return medications.get(position);
    }

    @Override
    public int getItemCount() {
        return medications.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Reads the item at the holder's current adapter position.
        final MedicationNode item = medications.get(holder.getAdapterPosition());
        holder.list_item_title.setText(item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // A tap counts only if more than 1000 ms have passed since the previous tap, and
                // every tap resets lastClickTime. A double tap 300 ms apart therefore fires once,
                // with the holder's position at tap time.
                if ((now - lastClickTime) > 1000)
                    itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                lastClickTime = now;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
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
