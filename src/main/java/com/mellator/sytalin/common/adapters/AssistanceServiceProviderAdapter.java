/*
 * Lists AssistanceInformation service providers in a RecyclerView. Each row has an upper-cased
 * description, an SOS button and, when the item asks for it, a separate call-only button.
 * onBindViewHolder resets a recycled row to its idle state and wires both buttons to the
 * OnItemClickListenerWithBool from setOnItemClickListener. It passes the position, plus false for
 * SOS or true for call-only. A kept SOS tap locks its button and shows a progress bar, and only a
 * later bind of that row unlocks it. Both buttons on every row share one lastClickTime, so taps
 * within a second of the previous tap are dropped.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListenerWithBool;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.AssistanceInformation;

import java.util.List;

public class AssistanceServiceProviderAdapter extends RecyclerView.Adapter<AssistanceServiceProviderAdapter.CustomViewHolder> {
    private Context context;
    private List<AssistanceInformation> items;
    private OnItemClickListenerWithBool listener;
    /**
     * Elapsed-realtime milliseconds of the latest tap on either button of any row, whether that
     * tap was kept or dropped.
     */
    private long lastClickTime = 0;

    public AssistanceServiceProviderAdapter(Context context, List<AssistanceInformation> items) {
        this.context = context;
        this.items = items;
    }

    public AssistanceInformation getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.button)
        Button button;
        @BindView(R.id.call_only_button_layout)
        RelativeLayout call_only_button_layout;
        @BindView(R.id.call_only_button)
        Button call_only_button;
        @BindView(R.id.service_provider_text)
        TextView service_provider_text;
        @BindView(R.id.progressbar_service_provider)
        ProgressBar progressbar_service_provider;

        public CustomViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        final AssistanceInformation assistance = items.get(position);

        // Hidden first so a recycled row whose earlier item had call-only stops showing it. It is
        // shown again only in the includeCallOnly branch below.
        holder.call_only_button_layout.setVisibility(View.GONE);

        // getDescription must not be null. When it is empty, the text is cleared, so a
        // recycled row does not keep the text it had before.
        if (assistance.getDescription().length() > 0) {
            holder.service_provider_text.setText(assistance.getDescription().toUpperCase());
        } else {
            holder.service_provider_text.setText("");
        }

        // The SOS label comes from resources, and the icon at its left depends on the item's
        // sub-type. A resource integer of 1 upper-cases the label.
        holder.button.setText(context.getString(R.string.assistance_sos));
        holder.button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(Utils.getEmergencyNumberSubTypeIcon(assistance.getSubType())), null, null, null);
        if(context.getResources().getInteger(R.integer.capital_assistance_button_text)==1) {
            holder.button.setText(holder.button.getText().toString().toUpperCase());
        }
        // Undoes any locked state an earlier SOS tap left on this recycled row: the button becomes
        // enabled, clickable and fully opaque, and the progress bar is hidden.
        holder.button.setEnabled(true);
        holder.button.setClickable(true);
        holder.button.setAlpha(1f);
        holder.progressbar_service_provider.setVisibility(View.GONE);

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = SystemClock.elapsedRealtime();
                // Example: taps at 3000 and 3900 ms. The second is dropped and sets lastClickTime
                // to 3900, so a tap at 4500 is dropped too, while one at 5000 passes.
                if ((currentTime - lastClickTime) > 1000) {
                    // setOnItemClickListener must have been called first; a null listener throws
                    // here.
                    listener.setOnItemClickWithBool(v, position, false);

                    // Disables the button and dims it to 0.2 alpha while the progress bar shows.
                    // Nothing in this class restores it until the row is bound again.
                    holder.button.setEnabled(false);
                    holder.button.setClickable(false);
                    holder.button.setAlpha(0.2f);
                    holder.progressbar_service_provider.setVisibility(View.VISIBLE);
                }
                lastClickTime = currentTime;
            }
        });

        // The call-only button keeps its layout text, upper-cased on each bind. Upper-casing text
        // that is already in capitals changes nothing, so repeated binds leave it the same.
        if(assistance.getIncludeCallOnly()) {
            holder.call_only_button_layout.setVisibility(View.VISIBLE);
            holder.call_only_button.setText(holder.call_only_button.getText().toString().toUpperCase());
            holder.call_only_button.setEnabled(true);
            holder.call_only_button.setClickable(true);
            holder.call_only_button.setAlpha(1f);
            holder.call_only_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // Unlike SOS, a kept call-only tap does not lock the button or show progress.
                    if ((currentTime - lastClickTime) > 1000) {
                        listener.setOnItemClickWithBool(v, position, true);
                    }
                    lastClickTime = currentTime;
                }
            });
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_assistance_service_provider, parent, false);

        return new CustomViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListenerWithBool listener) {
        this.listener = listener;
    }
}
