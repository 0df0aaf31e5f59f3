/*
 * Shows a searchable list of currencies in a RecyclerView, each row holding a description, code
 * and symbol image. The adapter keeps two lists: the displayed one, which is the caller's own
 * list, and a full copy taken at construction that filter rebuilds the display from. Row taps go
 * through a one-second debounce to a listener held in a static field, so every CurrencyAdapter
 * instance shares it. setOnItemClickListener must run before the first accepted tap, because the
 * tap handler calls the listener without a null check.
 */
package com.mellator.sytalin.common.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.Currency;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.ViewHolder> {

    private final List<Currency> currencies;
    private final Context context;
    private final ArrayList<Currency> allCurrencies;

    /**
     * Static, so whichever adapter set it last serves taps in all instances.
     */
    private static OnItemClickListener itemClickListener;

    private long lastClickTime = 0;

    /**
     * currencies keeps a reference to list itself, so filter clears and refills the caller's list;
     * allCurrencies is a separate snapshot that later changes to list do not reach.
     */
    public CurrencyAdapter(ArrayList<Currency> list, Context context){
        this.currencies = list;
        this.context = context;

        this.allCurrencies = new ArrayList<>();
        this.allCurrencies.addAll(list);
    }

    /**
     * Matching is a case-insensitive substring test against the description or the currency id,
     * with the default locale on both sides; for example "eu" keeps a currency whose id is "EUR".
     * An empty query restores the whole snapshot. A null query throws before anything is cleared,
     * so the list stays as it was. An exception from an entry ends the loop with only the matches
     * found so far and no refresh.
     */
    public void filter(String charText) {
        try {
            charText = charText.toLowerCase(Locale.getDefault());
            currencies.clear();
            if (charText.length() == 0) {
                currencies.addAll(allCurrencies);
            } else {
                for (Currency entry : allCurrencies) {
                    if (entry.getDescription().toLowerCase(Locale.getDefault()).contains(charText) ||
                            entry.getCurrencyId().toLowerCase(Locale.getDefault()).contains(charText)) {
                        currencies.add(entry);
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception ignored){ }
    }

    public Currency getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        // Reads the item at the holder's adapter position rather than the i parameter.
        final Currency temp_obj = currencies.get(holder.getAdapterPosition());

        try {
            holder.countryName.setText(temp_obj.getDescription() + " (" + temp_obj.getCurrencyId() + ")");
            holder.itemView.setBackgroundResource(R.drawable.list_item_border);

            holder.countryImage.setImageBitmap(temp_obj.getSymbol());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap counts only if more than 1000 ms have passed since the previous tap,
                    // counted or not. For taps at 5000, 5600 and 6700 ms, the first fires, the
                    // second is dropped (600 ms later) and the third fires (1100 ms after 5600).
                    long now = SystemClock.elapsedRealtime();
                    if(now - lastClickTime > 1000){
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    }
                    // Written on every tap, so the window restarts even when a tap is dropped.
                    lastClickTime = now;
                }
            });
        } catch (Exception ignored){
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final Context context = viewGroup.getContext();
        // With a null parent, the row root's layout parameters are not resolved against the
        // RecyclerView; the annotation silences the lint warning about that.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_currencies, null);

        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_title)
        TextView countryName;

        @BindView(R.id.list_item_image)
        ImageView countryImage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
