/*
 * Shows a paged feed of incidents. Each row holds the date, an optional source, a read or unread
 * icon, regions and heading, the distance from the current location and the threat types. The
 * incident list, progress bar, click listener and page counter are all static, so every instance
 * reads and writes the same values, and the latest constructor or setData call decides them.
 * Paging runs through numToDisplay: getItemCount exposes 50 incidents per page and toggles the
 * progress bar, while showNext only advances the counter.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.CustomThreatType;
import com.sytalin.sdk.Incident;

import java.util.LinkedHashMap;
import java.util.List;

public class GlobalFeedIncidentsAdapter extends RecyclerView.Adapter<GlobalFeedIncidentsAdapter.CustomViewHolder> {
    /**
     * Static: replacing it through any instance changes what every instance shows.
     */
    private static List<Incident> incidents;
    private static ProgressBar progressBar;
    private static OnItemClickListener itemClickListener;

    public static int numToDisplay = 1;

    private Location currentLocation = null;
    private LinkedHashMap<String, String> translatedRegions = null;
    private long lastClickTime = 0;
    private Context context;

    public GlobalFeedIncidentsAdapter(Context mContext, ProgressBar mProgressBar, List<Incident> mIncidents){
        context = mContext;

        incidents = mIncidents;
        // Resets paging to the first page for all instances, since the counter is static.
        numToDisplay = 1;

        progressBar = mProgressBar;
    }

    // Pages of 50 incidents are shown at a time
    public static boolean showNext(){
        // Advances one page only if the pages shown so far cover fewer than all incidents, and
        // returns whether it did. With 120 incidents: 1 to 2 (50 < 120), 2 to 3 (100 < 120), then
        // false since 150 >= 120. Nothing here refreshes the RecyclerView.
        if(numToDisplay*50 < incidents.size()) {
            numToDisplay++;
            return true;
        } else {
            return false;
        }
    }

    public Incident getItem(int position) {
        return incidents.get(position);
    }

    /**
     * Besides returning the count, it sets the progress bar: GONE once every incident fits in the
     * shown pages, VISIBLE while more remain. With 120 incidents, numToDisplay 2 returns 100 and
     * shows the bar, and 3 returns 120 and hides it. The constructor must have set incidents and
     * progressBar first.
     */
    @Override
    public int getItemCount() {
        int size;

        if(numToDisplay*50 >= incidents.size()) {
            size = incidents.size();
            progressBar.setVisibility(View.GONE);
        } else {
            size = numToDisplay * 50;
            progressBar.setVisibility(View.VISIBLE);
        }

        return size;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        final Incident incident = incidents.get(position);

        customViewHolder.date.setText(Utils.parseDateAndtime(context, incident.getDate()));

        // When the integer resource hide_alert_source is 1, the source text is not written here.
        if(context.getResources().getInteger(R.integer.hide_alert_source) != 1){
            customViewHolder.source.setText(incident.getSourceCreator().getName());
        }

        // Read incidents, according to their stored feedback, get the outline icon; unread ones
        // get the solid icon.
        if(incident.getFeedback(context).getIsRead()){
            customViewHolder.icon.setImageResource(Utils.getAlertIconNotSolid(incident));
        } else {
            customViewHolder.icon.setImageResource(Utils.getAlertIconSolid(incident));
        }

        // REGIONS AND TITLE
        String[] regions = Utils.getTranslatedRegions(incident.getRegions(), translatedRegions);
        // Element 0 goes to the regions view and element 1 to the title. translatedRegions may
        // still be null if setTranslatedRegions was never called.
        String[] regions_and_title_array = Utils.getIncidentRegionsAndTitle(incident.getHeading(), regions);

        customViewHolder.regions.setText(regions_and_title_array[0]);
        customViewHolder.title.setText(regions_and_title_array[1]);

        // LOCATION
        String tempText = Utils.parseShortestDistance(context, currentLocation, incident.getLocations());

        // An empty distance text hides both the location icon and the distance view, and any other
        // text shows them. Both branches set visibility, so a reused row takes the state of the
        // incident now bound.
        if(tempText.length() > 0){
            customViewHolder.location_icon.setImageResource(R.drawable.location_icon);
            customViewHolder.location_icon.setVisibility(View.VISIBLE);
            customViewHolder.distance.setText(tempText);
            customViewHolder.distance.setVisibility(View.VISIBLE);
        } else {
            customViewHolder.location_icon.setVisibility(View.GONE);
            customViewHolder.distance.setVisibility(View.GONE);
        }

        // THREATTYPES OR CUSTOMTHREATTYPES
        CustomThreatType[] customThreatTypes = incident.getCustomThreatTypes();
        // Custom threat types are used when present and non-empty; a null or empty array falls
        // back to the standard threat types.
        if(customThreatTypes != null && customThreatTypes.length != 0){
            customViewHolder.threattype.setText(Utils.parseCustomThreatTypes(context, customThreatTypes));
        } else {
            customViewHolder.threattype.setText(Utils.parseThreatTypes(context, incident.getThreatTypes()));
        }

        // The handler keeps the position given to this bind, not the holder's position at tap
        // time. Only taps more than 1000 ms after the previous one, dropped or not, reach the
        // listener.
        customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                if(now - lastClickTime > 1000){
                    itemClickListener.setOnItemClick(v, position);
                }
                lastClickTime = now;
            }
        });
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates against the parent without attaching, so the row's layout parameters are taken
        // from the RecyclerView, which attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_alerts, viewGroup, false);
        return new CustomViewHolder(view);
    }

    /**
     * Read on the next bind, so rows already on screen keep their old distance until they are
     * bound again.
     */
    public void setCurrentLocation(Location location){
        currentLocation = location;
    }

    public void setData(List<Incident> incident) {
        // Replaces the shared static list and refreshes. numToDisplay is not reset, so the current
        // page count carries over to the new data.
        incidents = incident;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    /**
     * Used as the lookup for region names on later binds; before this is called, binding passes
     * null.
     */
    public void setTranslatedRegions(LinkedHashMap<String, String> regions){
        translatedRegions = regions;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.date)
        TextView date;

        @BindView(R.id.source)
        TextView source;

        @BindView(R.id.icon)
        ImageView icon;

        @BindView(R.id.regions)
        TextView regions;

        @BindView(R.id.distance)
        TextView distance;

        @BindView(R.id.location_icon)
        ImageView location_icon;

        @BindView(R.id.threattype)
        TextView threattype;

        public CustomViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
