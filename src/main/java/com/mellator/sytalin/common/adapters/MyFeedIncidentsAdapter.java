/*
 * Shows incidents in a RecyclerView, fifty at a time. The list, the click listener, the progress
 * bar and the page counter are static, so every instance shares them, and each constructor call
 * resets the counter to one page. Callers grow the window with showNext. getItemCount then reports
 * the capped size and, as a side effect, shows or hides the progress bar. Rows are filled using
 * the location and region translations passed through the setters, and taps reach the shared
 * listener at most once per second.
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

public class MyFeedIncidentsAdapter extends RecyclerView.Adapter<MyFeedIncidentsAdapter.CustomViewHolder> {

    private Context context;
    private static OnItemClickListener itemClickListener;
    private static List<Incident> incidents;
    private static ProgressBar progressBar = null;
    private Location currentLocation = null;
    private LinkedHashMap<String, String> translatedRegions = null;
    /**
     * Number of fifty-item pages currently exposed, shared by all instances.
     */
    public static int numToDisplay = 1;
    /**
     * Time of the last tap in elapsed-realtime milliseconds, used to throttle clicks.
     */
    private long lastClickTime = 0;

    public MyFeedIncidentsAdapter(Context parent, ProgressBar progressBar, List<Incident> incidents) {
        this.context = parent;
        MyFeedIncidentsAdapter.incidents = incidents;
        this.numToDisplay = 1;
        this.progressBar = progressBar;
    }

    /**
     * Opens one more page only while the current window is smaller than the list. With 120
     * incidents the counter goes from 1 to 2 (50 < 120) and from 2 to 3 (100 < 120); the next call
     * fails because 150 < 120 is false, so it returns false.
     */
    public static boolean showNext() {
        if (MyFeedIncidentsAdapter.numToDisplay * 50 < MyFeedIncidentsAdapter.incidents.size()) {
            MyFeedIncidentsAdapter.numToDisplay++;
            return true;
        }
        return false;
    }

    public Incident getItem(int position) {
        return incidents.get(position);
    }

    @Override
    public int getItemCount() {
        // If the window covers the whole list, the real size is returned and the bar is hidden.
        // Otherwise the count is capped at the window and the bar is shown. For example, 120
        // incidents with numToDisplay 2 give 100 rows and a visible bar.
        if (MyFeedIncidentsAdapter.numToDisplay * 50 >= MyFeedIncidentsAdapter.incidents.size()) {
            if (MyFeedIncidentsAdapter.progressBar != null)
                MyFeedIncidentsAdapter.progressBar.setVisibility(View.GONE);
            return MyFeedIncidentsAdapter.incidents.size();
        } else {
            if (MyFeedIncidentsAdapter.progressBar != null)
                MyFeedIncidentsAdapter.progressBar.setVisibility(View.VISIBLE);
            return MyFeedIncidentsAdapter.numToDisplay * 50;
        }
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        Incident incident = MyFeedIncidentsAdapter.incidents.get(position);

        holder.date.setText(Utils.parseDateAndtime(context, incident.getDate()));

        // A resource value of 1 leaves the source text untouched.
        int hideAlertSource = this.context.getResources().getInteger(R.integer.hide_alert_source);
        if (hideAlertSource != 1)
            holder.source.setText(incident.getSourceCreator().getName());

        // Read incidents get the outline icon and unread ones the solid icon.
        if (incident.getFeedback(this.context).getIsRead())
            holder.icon.setImageResource(Utils.getAlertIconNotSolid(incident));
        else
            holder.icon.setImageResource(Utils.getAlertIconSolid(incident));

        // The helper returns the region text at index 0 and the title at index 1.
        String[] regions = Utils.getIncidentRegionsAndTitle(incident.getHeading(), Utils.getTranslatedRegions(incident.getRegions(), this.translatedRegions));
        holder.regions.setText(regions[0]);
        holder.title.setText(regions[1]);

        String shortest_location = Utils.parseShortestDistance(this.context, this.currentLocation, incident.getLocations());
        // An empty distance string hides both the pin icon and the distance text.
        if (shortest_location.length() > 0) {
            holder.location_icon.setImageResource(R.drawable.location_icon);
            holder.location_icon.setVisibility(View.VISIBLE);
            holder.distance.setText(shortest_location);
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.location_icon.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        }

        CustomThreatType[] customThreatTypes = incident.getCustomThreatTypes();
        // Custom threat types take precedence when present; otherwise the standard threat types
        // are shown.
        if (customThreatTypes == null || customThreatTypes.length == 0)
            holder.threattype.setText(Utils.parseThreatTypes(this.context, incident.getThreatTypes()));
        else
            holder.threattype.setText(Utils.parseCustomThreatTypes(this.context, customThreatTypes));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // The timestamp is refreshed even when a tap is ignored, so a burst of taps stays
                // suppressed until a full second passes without one. The listener receives the
                // position captured at bind time.
                if (now - lastClickTime > 1000) {
                    itemClickListener.setOnItemClick(v, position);
                }
                lastClickTime = now;
            }
        });
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_alerts, viewGroup, false);

        return new CustomViewHolder(view);
    }

    public void setCurrentLocation(Location location) {
        this.currentLocation = location;
    }

    /**
     * Replaces the shared list for every instance; the page counter is not reset.
     */
    public void setData(List<Incident> list) {
        MyFeedIncidentsAdapter.incidents = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        MyFeedIncidentsAdapter.itemClickListener = listener;
    }

    public void setTranslatedRegions(LinkedHashMap<String, String> translatedRegions) {
        this.translatedRegions = translatedRegions;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title) TextView title;
        @BindView(R.id.date) TextView date;
        @BindView(R.id.source) TextView source;
        @BindView(R.id.icon) ImageView icon;
        @BindView(R.id.regions) TextView regions;
        @BindView(R.id.location_icon) ImageView location_icon;
        @BindView(R.id.distance) TextView distance;
        @BindView(R.id.threattype) TextView threattype;

        public CustomViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }
}
