/*
 * Lists nationalities in a RecyclerView, sorted by display name, and narrows them with a text
 * filter. The constructor builds a sorted master map keyed by name once. filter rebuilds the
 * filtered map from it and notifies. getItem, getItemCount and binding all index the filtered
 * map's key order. Taps reach a static listener shared by all instances, at most once per second.
 */
package com.mellator.sytalin.common.adapters;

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
import com.sytalin.sdk.Nationality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class NationalityProfileAdapter extends RecyclerView.Adapter<NationalityProfileAdapter.ViewHolder> {
    private final Context context;
    /**
     * Rows currently shown, in the same sorted order as the master map.
     */
    private final LinkedHashMap<String, Nationality> filteredNationalities = new LinkedHashMap<>();
    private static OnItemClickListener itemClickListener;
    private final LinkedHashMap<String, Nationality> allNationalities = new LinkedHashMap<>();
    private long lastClickTime = 0;

    public NationalityProfileAdapter(ArrayList<Nationality> nationalities, Context context) {
        this.context = context;
        LinkedHashMap<String, Nationality> nationalityLinkedHashMap = new LinkedHashMap<>();
        // The translated description is the key, with the region description as fallback; when two
        // nationalities share a key, only the later one is kept.
        for (Nationality profile: nationalities){
            String des = profile.getTranslatedDescription();
            if (des == null) des = profile.getRegionDescription();
            nationalityLinkedHashMap.put(des, profile);
        }
        // The TreeMap sorts keys in natural String order, which is case-sensitive, and copying
        // into the LinkedHashMap keeps that order for positional access.
        Map<String, Nationality> treeMap = new TreeMap<>(nationalityLinkedHashMap);
        filteredNationalities.putAll(treeMap);
        allNationalities.putAll(filteredNationalities);
    }

    public void filter(final String constraint) {
        try {
            // Matching is a case-insensitive substring test in the default locale, so "an" keeps
            // France and Germany. A null constraint throws here, before the clear, so the filtered
            // rows stay unchanged. Any exception in this method is swallowed.
            String filterPattern = constraint.toLowerCase(Locale.getDefault());
            filteredNationalities.clear();
            if (filterPattern.length() == 0) {
                filteredNationalities.putAll(allNationalities);
            } else {
                for (Map.Entry<String, Nationality> nationalityEntry : allNationalities.entrySet()) {
                    String countryName = nationalityEntry.getKey();
                    if (countryName.toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                        filteredNationalities.put(countryName, nationalityEntry.getValue());
                    }
                }
            }

            notifyDataSetChanged();
        } catch (Exception e){}
    }

    public Nationality getItem(int position){
        // Each call copies all keys into an array to reach the key at this position.
        String key = filteredNationalities.keySet().toArray(new String[filteredNationalities.size()])[position];
        return filteredNationalities.get(key);
    }

    @Override
    public int getItemCount() {
        return filteredNationalities.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_title) TextView countryName;
        @BindView(R.id.list_item_image) ImageView countryImage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String key = filteredNationalities.keySet().toArray(new String[filteredNationalities.size()])[position];
        Nationality nationality = filteredNationalities.get(key);
        try {
            holder.countryName.setText(key);
            holder.itemView.setBackgroundResource(R.drawable.list_item_border);
            holder.countryImage.setImageBitmap(nationality.getFlag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastClickTime > 1000) {
                        // The position is read from the holder when tapped rather than fixed at
                        // bind time. Ignored taps still refresh lastClickTime.
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    }
                    lastClickTime = now;
                }
            });
        }catch (Exception e){}
    }

    @Override
    public NationalityProfileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_currencies, null);

        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {this.itemClickListener = listener; }
}
