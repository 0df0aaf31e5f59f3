/*
 * Shows Language entries in a RecyclerView, lets callers narrow the rows with a search string, and
 * forwards row taps to a listener. The list passed to the constructor is the live data set and
 * filter changes it in place. arraylist keeps the full set copied at construction, and every
 * filter run rebuilds from it. Each row shows the native name above the English description when a
 * native name exists. Taps pass a one-second throttle before reaching the listener set through
 * setOnItemClickListener, which has to be set before the first tap.
 */
package com.mellator.sytalin.common.adapters;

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
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.sytalin.sdk.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    /**
     * Static, so every LanguageAdapter instance shares one listener and the most recent
     * setOnItemClickListener call wins.
     */
    private static OnItemClickListener itemClickListener;
    private final List<Language> languages;
    /**
     * Full, unfiltered copy of languages taken in the constructor. filter only reads it, so
     * entries added to the caller's list afterwards never come back after a filter run.
     */
    private final ArrayList<Language> arraylist;
    private final Context context;
    /**
     * Time in elapsedRealtime milliseconds of the last tap on any row of this adapter. It is
     * shared by all rows for the throttle.
     */
    private long lastClickTime = 0;

    public LanguageAdapter(ArrayList<Language> languages, Context context) {
        this.languages = languages;
        this.context = context;
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(this.languages);
    }

    /**
     * Rebuilds languages from arraylist. An empty query restores every entry. Otherwise an entry
     * is kept when its description, or its non-null native description, contains the query, all
     * lower-cased with the default locale; for example "fr" keeps an entry described "French". A
     * null searchtext throws before the clear, so the list stays as it was and no refresh happens.
     */
    public void filter(String searchtext) {
        try {
            String charText = searchtext.toLowerCase(Locale.getDefault());
            languages.clear();
            if (charText.length() == 0) {
                languages.addAll(arraylist);
            } else {
                for (Language country : arraylist) {
                    if (country.getDescription().toLowerCase(Locale.getDefault()).contains(charText)
                            || (country.getNativeDescription() != null
                            && country.getNativeDescription().toLowerCase(Locale.getDefault()).contains(charText))) {
                        languages.add(country);
                    }
                }
            }
            // Only a full refresh tells the RecyclerView the list changed, since entries were both
            // removed and re-added.
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public Language getItem(int position) {
        return languages.get(position);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the item at the holder's current adapter position rather than at the position
        // argument.
        final Language item = languages.get(holder.getAdapterPosition());
        try {
            // With a non-empty native name, the first line shows it and the second shows the
            // description. Otherwise the first line shows the description and the second is
            // blanked, so a recycled row does not keep the previous item's text.
            if (item.getNativeDescription() != null && item.getNativeDescription().length() > 0) {
                holder.languageName.setText(item.getNativeDescription());
                holder.languageNameEnglsh.setText(item.getDescription());
            } else {
                holder.languageName.setText(item.getDescription());
                holder.languageNameEnglsh.setText("");
            }
            holder.itemView.setBackgroundResource(R.drawable.list_item_border);
            // A fresh listener is attached on each bind and replaces the one left on a recycled
            // holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // A tap counts only if more than 1000 ms have passed since the last tap, but
                    // every tap resets lastClickTime. For example, taps at t, t+800 and t+1600 ms
                    // fire only the first, because each gap is 800 ms. The reported position is
                    // the holder's adapter position at tap time.
                    if ((now - lastClickTime) > 1000)
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    lastClickTime = now;
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; passing the parent
        // still applies its layout params.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_languages, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R2.id.list_item_title)
        TextView languageName;
        @BindView(R2.id.list_item_title_english)
        TextView languageNameEnglsh;

        public ViewHolder(View view) {
            super(view);
            // Fills the @BindView fields through the matching ViewBinding class.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Sets the shared static listener used by every instance.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
