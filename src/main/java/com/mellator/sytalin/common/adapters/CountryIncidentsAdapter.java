/*
 * Shows incidents in a RecyclerView in pages of 50, growing one page per showNext call. The list,
 * spinner, click listener and page count are static, so they are shared by every instance. Each
 * new adapter replaces them and resets the count to one page. getItemCount both caps the row count
 * and shows the spinner while more remain. Each row shows date, source, read or unread icon,
 * regions and title, distance, and threat types. A tap reaches the shared listener only if it
 * comes more than one second after the last tap.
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

import androidx.annotation.NonNull;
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

public class CountryIncidentsAdapter extends RecyclerView.Adapter<CountryIncidentsAdapter.CustomViewHolder> {

	private Context context;
	/**
	 * Static and set by the constructor, so showNext, being static, works only after an adapter
	 * has been constructed.
	 */
	private static List<Incident>  incidents  = null;
	private static ProgressBar progressBar = null;
	private static OnItemClickListener onItemClickListener;
	/**
	 * The number of 50-row pages shown. Visible rows are the smaller of numToDisplay × 50 and the
	 * list size.
	 */
	public static int numToDisplay = 1;
	private Location currentLocation = null;
	private LinkedHashMap<String,String> translatedRegions = null;
	private long lastClickTime = 0;

	public CountryIncidentsAdapter(Context context, ProgressBar progressBar, List<Incident> incidents) {
		this.context = context;
		CountryIncidentsAdapter.incidents = incidents;
		numToDisplay = 1;
		CountryIncidentsAdapter.progressBar = progressBar;
	}

	/**
	 * Example with 120 incidents: at 1, 50 < 120 so it becomes 2; at 2, 100 < 120 so it becomes 3;
	 * at 3, 150 ≥ 120 so it returns false and stays at 3.
	 */
	public static boolean showNext() {
		if ((numToDisplay * 50) < incidents.size()) {
			numToDisplay += 1;
			return true;
		} else {
			return false;
		}
	}

	public Incident getItem(int position){
		return incidents.get(position);
	}

	@Override
	public int getItemCount() {
		// With 120 incidents and numToDisplay 2 this returns 100 and shows the spinner. At 3 it
		// returns 120 and hides it, so the spinner's state follows each count query.
		if ((numToDisplay * 50) >= incidents.size()) {
			progressBar.setVisibility(View.GONE);
			return incidents.size();
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
			return numToDisplay * 50;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {
		Incident dataItem = incidents.get(position);
		holder.date.setText(Utils.parseDateAndtime(context, dataItem.getDate()));

		// When the resource equals 1 the source text is not set, so the view keeps the layout's
		// text.
		if (context.getResources().getInteger(R.integer.hide_alert_source) != 1) {
			holder.source.setText(dataItem.getSourceCreator().getName());
		}

		// Read incidents get the outline icon and unread ones the solid icon, using the incident's
		// stored feedback.
		if (dataItem.getFeedback(context).getIsRead()) {
			holder.icon.setImageResource(Utils.getAlertIconNotSolid(dataItem));
		} else {
			holder.icon.setImageResource(Utils.getAlertIconSolid(dataItem));
		}

		// The helper returns two strings: index 0 is the regions line and index 1 the title.
		// translatedRegions is null until setTranslatedRegions is called.
		String[] regionAndTitle = Utils.getIncidentRegionsAndTitle(dataItem.getHeading(), Utils.getTranslatedRegions(dataItem.getRegions(), this.translatedRegions));
		holder.regions.setText(regionAndTitle[0]);
		holder.title.setText(regionAndTitle[1]);

		String distance = Utils.parseShortestDistance(context, this.currentLocation, dataItem.getLocations());

		// An empty distance string hides both the pin and the text; otherwise both are shown and
		// filled.
		if (distance.length() > 0) {
			holder.location_icon.setImageResource(R.drawable.location_icon);
			holder.distance.setText(distance);
			holder.location_icon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			holder.location_icon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.GONE);
		}

		//Custom threat types
		CustomThreatType[] customTypes = dataItem.getCustomThreatTypes();
		// Custom threat types take precedence whenever the array has at least one entry.
		if (customTypes == null || customTypes.length == 0) {
			holder.threattype.setText(Utils.parseThreatTypes(context, dataItem.getThreatTypes()));
		} else {
			holder.threattype.setText(Utils.parseCustomThreatTypes(context, customTypes));
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Prevent Glitch
				long now = SystemClock.elapsedRealtime();
				// A tap counts only if more than 1000 ms have passed since the previous tap on any
				// row. lastClickTime is updated even for ignored taps, so taps at 1500, 2200 and
				// 3100 ms pass only the first. onItemClickListener must be set before the first
				// counted tap.
				if (now - lastClickTime > 1000) {
					onItemClickListener.setOnItemClick(v, position);
				}
				lastClickTime = now;
			}
		});
	}

	@NonNull
	@Override
	public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		View  view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_alerts, viewGroup, false);
		return new CustomViewHolder(view);

	}

	public void setCurrentLocation(Location location) {
		this.currentLocation = location;
	}

	/**
	 * Stored statically, so the listener set here serves rows of every instance until another call
	 * replaces it.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		CountryIncidentsAdapter.onItemClickListener = onItemClickListener;
	}

	public void setTranslatedRegions(LinkedHashMap<String,String> translatedRegions) {
		this.translatedRegions = translatedRegions;
	}

	/**
	 * Row holder whose eight views are filled by the generated CustomViewHolder binding when
	 * ButterKnife.bind runs.
	 */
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

		@BindView(R.id.location_icon)
		ImageView location_icon;

		@BindView(R.id.distance)
		TextView distance;

		@BindView(R.id.threattype)
		TextView threattype;

		public CustomViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}
}
