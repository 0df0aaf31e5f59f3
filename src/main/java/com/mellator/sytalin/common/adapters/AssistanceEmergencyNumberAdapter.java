/*
 * Shows a list of AssistanceInformation entries in a RecyclerView, each either as a wide
 * phone-number button or as a card with icon, type label and number, depending on the cardMode
 * flag fixed at construction. onCreateViewHolder inflates one row layout that holds both forms.
 * onBindViewHolder hides the unused form and fills the other from the item's type and phone
 * number. Taps go, with the item's position, to the OnItemClickListener given through
 * setOnItemClickListener. Every row shares one lastClickTime, so taps less than a second apart
 * anywhere in the list are dropped.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.AssistanceInformation;

import java.util.List;

public class AssistanceEmergencyNumberAdapter extends RecyclerView.Adapter<AssistanceEmergencyNumberAdapter.CustomViewHolder> {
    private Context context;
    /**
     * Kept by reference from the constructor; getItem, getItemCount and binding all read it
     * directly.
     */
    private List<AssistanceInformation> items;
    private OnItemClickListener listener;
    /**
     * Elapsed-realtime milliseconds of the last tap on any row, shared by both click listeners
     * below. It starts at 0, so the first tap passes once the device has been up for more than a
     * second.
     */
    private long lastClickTime = 0;
    /**
     * Unboxed in onBindViewHolder, so passing null to the constructor makes the first bind throw.
     */
    private Boolean cardMode = false;

    public AssistanceEmergencyNumberAdapter(Context context, List<AssistanceInformation> items, Boolean cardMode) {
        this.context = context;
        this.items = items;
        this.cardMode = cardMode;
    }

    public AssistanceInformation getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.country_card_assistance_section)
        RelativeLayout country_card_assistance_section;
        @BindView(R.id.country_card_assistance_type_icon)
        ImageView country_card_assistance_type_icon;
        @BindView(R.id.country_card_assistance_type_text)
        TextView country_card_assistance_type_text;
        @BindView(R.id.country_card_assistance_nbr_text)
        TextView country_card_assistance_nbr_text;
        @BindView(R.id.assistance_button)
        Button assistance_button;

        public CustomViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        final AssistanceInformation assistance = items.get(position);

        // Button form: the card section is hidden, and the button carries the number with the
        // type's icon drawn to the left of its text.
        if (!cardMode) {
            holder.country_card_assistance_section.setVisibility(View.GONE);
            holder.assistance_button.setVisibility(View.VISIBLE);
            holder.assistance_button.setText(assistance.getPhoneNumber());
            holder.assistance_button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(Utils.getEmergencyNumberIcon(assistance.getType())), null, null, null);
            // A resource integer of 1 upper-cases the number text; any other value leaves it as
            // given.
            if(context.getResources().getInteger(R.integer.capital_assistance_button_text)==1) {
                holder.assistance_button.setText(holder.assistance_button.getText().toString().toUpperCase());
            }
            holder.assistance_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // Example: taps at 5000, 5600 and 6400 ms. The first passes if the previous
                    // tap was before 4000. The tap at 5600 is dropped but still moves
                    // lastClickTime to 5600, so 6400, only 800 ms later, is dropped too.
                    if ((currentTime - lastClickTime) > 1000) {
                        // The listener must have been set by now, or this throws
                        // NullPointerException.
                        listener.setOnItemClick(v, position);
                    }
                    lastClickTime = currentTime;
                }
            });
        }
        else {
            // Card form: the button is hidden, and the section shows the icon, the upper-cased
            // type description and the number. Here the section takes the tap instead of the
            // button.
            holder.assistance_button.setVisibility(View.GONE);
            holder.country_card_assistance_section.setVisibility(View.VISIBLE);
            holder.country_card_assistance_type_icon.setImageResource(Utils.getEmergencyNumberIcon(assistance.getType()));
            holder.country_card_assistance_type_text.setText(Utils.getEmergencyNumberDescription(assistance.getType()));
            holder.country_card_assistance_nbr_text.setText(assistance.getPhoneNumber());
            holder.country_card_assistance_type_text.setText(holder.country_card_assistance_type_text.getText().toString().toUpperCase());

            holder.country_card_assistance_section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = SystemClock.elapsedRealtime();
                    if ((currentTime - lastClickTime) > 1000) {
                        listener.setOnItemClick(v, position);
                    }
                    lastClickTime = currentTime;
                }
            });
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_assistance_emergency_number, parent, false);

        return new CustomViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }
}
