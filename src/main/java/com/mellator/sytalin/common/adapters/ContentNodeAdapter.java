/*
 * Feeds a RecyclerView with one header row followed by one row per ContentNode. Position 0 is the
 * header (type 0), and position p ≥ 1 shows nodes[p-1] (type 1). The header shows a hero image
 * taken from the shared Cache LRU. In viewMode 0 it also shows threat level, flag and a heart
 * button. The heart toggles the region in a list read from preferences, pushes that list into the
 * SDK Configuration, and only on success writes it back to preferences. Item rows show a title and
 * HTML content with clickable links.
 */
package com.mellator.sytalin.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.modules.Cache;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.ContentNode;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentNodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Activity activity;
	/**
	 * The list is held by reference and read directly by getItemCount and getNode, so a caller's
	 * changes show only after it notifies the adapter.
	 */
	private final List<ContentNode> nodes;
	private String sectionName = null;

	private Sytalin.ThreatLevel threatLevel = null;
	private Bitmap flag = null;
	/**
	 * This value is what the heart button adds to or removes from the regions-of-interest list,
	 * and what stored "roi" entries are compared against.
	 */
	private String region = "";

	/**
	 * Only 0 turns on the threat level, flag and heart parts of the header; any other value shows
	 * just the hero image.
	 */
	private int viewMode = 0;

	public ContentNodeAdapter(Activity activity, List<ContentNode> nodes, String sectionName, Sytalin.ThreatLevel threatLevel, Bitmap flag, String region, int viewMode) {
		this.activity = activity;
		this.nodes = nodes;
		this.sectionName = sectionName;
		this.threatLevel = threatLevel;
		this.flag = flag;
		this.region = region;
		this.viewMode = viewMode;
	}

	/** Toggles the current region in the regions of interest */
	private void toggleRegionOfInterest(final Context context, final ArrayList<String> regions, final ImageView favoriteIcon, final ProgressBar progressBar) {
		// The JSON is built from the list right after the toggle, so the string later saved
		// matches the list sent to the configuration. Example: the list ["A"] with region "B"
		// becomes ["A","B"] and [{"roi":"A"},{"roi":"B"}].
		final JSONArray roiArray = new JSONArray();
		// This mutates the caller's list in place. It is the same list the header's click listener
		// holds, so each tap flips membership relative to the previous tap.
		if (!regions.contains(region)) {
			regions.add(region);
		} else {
			regions.remove(region);
		}
		try {
			for (String roi : regions) {
				JSONObject roiObj = new JSONObject();
				roiObj.put("roi", roi);
				roiArray.put(roiObj);
			}
		} catch (JSONException e) {
			Log.e("setRegionsOfInterest", e.getMessage());
		}

		Sytalin.getConfiguration(context).done(new DoneCallback<Configuration>() {
			@Override
			public void onDone(Configuration configuration) {
				// The configuration's regions are replaced wholesale by the toggled list rather
				// than merged.
				configuration.mRegionsOfInterest.clear();
				for (String roi : regions) {
					configuration.mRegionsOfInterest.add(roi);
				}

				// If regions list > 0
				if (regions.size() > 0 ) {
					// A non-empty list switches both incident and notification methods to their
					// region-aware variants. An empty list puts both back to the nearby-only pair,
					// so the two settings always change together.
					if ((configuration.mIncidentMethod != Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY) || (configuration.mNotificationMethod != Configuration.NotificationMethod.REGIONS_AND_NEARBY)) {
						configuration.mIncidentMethod = Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY;
						configuration.mNotificationMethod = Configuration.NotificationMethod.REGIONS_AND_NEARBY;
					}
				}
				// If regions list is empty
				else {
					if ((configuration.mIncidentMethod != Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY) || (configuration.mNotificationMethod != Configuration.NotificationMethod.NEARBY)) {
						configuration.mIncidentMethod = Configuration.IncidentMethod.CURRENTCOUNTRY_AND_NEARBY;
						configuration.mNotificationMethod = Configuration.NotificationMethod.NEARBY;
					}
				}

				Sytalin.setConfiguration(context, configuration).done(new DoneCallback<Void>() {
					@Override
					public void onDone(Void settings) {
						//Save in preferences
						Utils.saveStringToPref(context, context.getString(R.string.regions_of_interest_key), roiArray.toString());

						// The heart is picked from the list after the save succeeds, so it
						// reflects the new membership.
						if (regions.contains(region)) {
							favoriteIcon.setImageResource(R.drawable.heart_check_icon);
						} else {
							favoriteIcon.setImageResource(R.drawable.heart_uncheck_icon);
						}
						favoriteIcon.setEnabled(true);
						favoriteIcon.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}).fail(new FailCallback<Sytalin.Error>() {
					@Override
					public void onFail(Sytalin.Error error) {
						// Whichever stage fails, the icon is re-enabled and the spinner hidden,
						// undoing what the click handler set before the call.
						favoriteIcon.setEnabled(true);
						favoriteIcon.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						Toast toast = Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		}).fail(new FailCallback<Sytalin.Error>() {
			@Override
			public void onFail(Sytalin.Error error) {
				favoriteIcon.setEnabled(true);
				favoriteIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				Toast toast = Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Picks the hero image for a section. It uses a fixed medical drawable, or else cached bitmap
	 * "country_image_N", where N comes from nos and the cache size.
	 */
	private void updateHeroImage(String section, ImageView header) {

		//Construct array that alters base on exisiting
		int[] nos = {0, 1, 2};

		// With one cached entry every section uses index 0. With two, Overview uses 0 and Travel
		// and Culture both use 1. Otherwise the indices are 0, 1 and 2.
		if (Cache.getInstance().getLru().size() == 1) {
			nos[1] = 0;
			nos[2] = 0;
		}
		else if (Cache.getInstance().getLru().size() == 2) {
			nos[2] = 1;
		}

		// Update the image height
		ViewGroup.LayoutParams params = header.getLayoutParams();
		// The height comes from an integer resource read as dp and converted to pixels for this
		// activity.
		params.height = Utils.dpToPx(activity, activity.getApplicationContext().getResources().getInteger(R.integer.hero_image_height));


		// A section naming none of the keywords falls back to index 0. When several match, the
		// later check wins, so a name with both "Travel" and "Culture" uses nos[2].
		int num = 0;

		if(section.contains("Overview")) { num = nos[0]; }
		if(section.contains("Travel")) { num = nos[1]; }
		if(section.contains("Culture")) { num = nos[2]; }

		if (section.contains("Medical")) {
			header.setImageResource(R.drawable.medical_img);

			Utils.toGrayScaleByConfig(activity.getApplicationContext(), header);
		} else {
			try {
				header.setImageBitmap((Bitmap)Cache.getInstance().getLru().get("country_image_" + num));

				Utils.toGrayScaleByConfig(activity.getApplicationContext(), header);
			} catch (Exception e) {
				header.setVisibility(View.GONE);
			}
		}
	}

	private boolean isHeader(int position) {
		return position == 0;
	}

	/**
	 * Subtracts the header slot: with nodes of size 3, getItemCount gives 4, and position 1 maps
	 * to nodes[0].
	 */
	private ContentNode getNode(int position) {
		return nodes.get(position - 1);
	}

	@Override
	public int getItemCount() {
		return nodes.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// These numbers must match the checks in onCreateViewHolder, which throws for any other
		// type.
		if (isHeader(position))
			return 0;

		return 1;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof VHHeader) {
			// Update the image
			try {
				// Any exception while setting the hero image hides it, so the rest of the header
				// still binds.
				updateHeroImage(this.sectionName, ((VHHeader)holder).header);
			} catch (Exception e) {
				((VHHeader)holder).header.setVisibility(View.GONE);
			}

			// Update the header only in default mode (0)
			if (viewMode == 0) {

				// The list is rebuilt from preferences on each bind and captured by the click
				// listener below. toggleRegionOfInterest then edits this same instance.
				final ArrayList<String> regionsOfInterest = new ArrayList<>();

				// Update threat level and country flag if it exists
				if (threatLevel != null) {
					((VHHeader)holder).iw_threatlevel_icon.setImageResource(Utils.getThreatLevelIcon(threatLevel));
					((VHHeader)holder).region_threatlevel.setText(Utils.getThreatLevelTitle(threatLevel));
					((VHHeader)holder).region_threatlevel.setTextColor(activity.getApplicationContext().getResources().getColor(Utils.getThreatLevelColor(threatLevel)));
				} else {
					((VHHeader)holder).iw_threatlevel_icon.setVisibility(View.GONE);
					((VHHeader)holder).region_threatlevel.setVisibility(View.GONE);
				}

				// When flag is null the flag views are left at whatever visibility the layout
				// gives them.
				if (flag != null) {
					((VHHeader)holder).region_flag.setImageBitmap(flag);
					((VHHeader)holder).region_flag.setVisibility(View.VISIBLE);
					((VHHeader)holder).iw_region_flag_background.setVisibility(View.VISIBLE);
				}

				((VHHeader)holder).favorite_icon.setVisibility(View.VISIBLE);

				//Load favorite icons
				try {
					// The stored string is the JSON array written by toggleRegionOfInterest. An
					// empty string skips parsing, and a malformed one is logged, leaving the list
					// filled only up to the bad entry.
					String rois = Utils.getStringFromPref(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.regions_of_interest_key));
					if (rois.length() > 0) {
						JSONArray roiArray = new JSONArray(rois);
						for (int i = 0; i < roiArray.length(); i++) {
							regionsOfInterest.add(roiArray.getJSONObject(i).getString("roi"));
							// The heart is switched to checked only on a match; otherwise the icon
							// from the layout stays.
							if (roiArray.getJSONObject(i).getString("roi").equals(region)) {
								((VHHeader)holder).favorite_icon.setImageResource(R.drawable.heart_check_icon);
							}
						}
					}
				} catch (JSONException e) {
					Log.e("getRegionsOfInterest", e.getMessage());
				}

				((VHHeader)holder).favorite_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((VHHeader)holder).favorite_icon.setEnabled(false);
						((VHHeader)holder).favorite_icon.setVisibility(View.GONE);
						((VHHeader)holder).progressBar_favorite.setVisibility(View.VISIBLE);
						// The button stays disabled and hidden behind the spinner until one of
						// toggleRegionOfInterest's callbacks restores it.
						toggleRegionOfInterest(activity.getApplicationContext(), regionsOfInterest, ((VHHeader)holder).favorite_icon, ((VHHeader)holder).progressBar_favorite);
					}
				});
			}
		} else {
			// Everything past position 0 is a node row, so getNode's offset applies.
			ContentNode node = getNode(position);

			/** Hide title heading based on page customizations */
			if (node.getKey().equals("overview-_") && position != 1) {
				((VHItem)holder).title_container.setVisibility(View.GONE);
			}
			else {
				((VHItem)holder).title_container.setVisibility(View.VISIBLE);
			}

			((VHItem)holder).tw_title.setText(node.getTitle());

			// Content is rendered as HTML, and the movement method below makes its links respond
			// to taps.
			Utils.setHtml(node.getContent(), ((VHItem)holder).tw_content);

			((VHItem)holder).tw_content.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		// Type 1 inflates the node row and type 0 the header. Anything else throws, because
		// getItemViewType only yields these two.
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contentnode, parent, false);
			return new VHItem(view);
		}

		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contentnode_header, parent, false);
			return new VHHeader(view);
		}

		throw new RuntimeException("there is no type that matches the type "
				+ viewType + " + make sure your using types correctly");

	}

	/**
	 * Row holder whose three views are filled by ButterKnife.bind through the generated VHItem
	 * binding.
	 */
	class VHItem extends RecyclerView.ViewHolder {

		@BindView(R.id.title_container)
		LinearLayout title_container;

		@BindView(R.id.tw_title_cn)
		TextView tw_title;

		@BindView(R.id.tw_content_cn)
		TextView  tw_content;

		public VHItem(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	/**
	 * Header holder whose seven views are filled by the generated VHHeader binding.
	 * onBindViewHolder reaches them only when viewMode and the data call for them.
	 */
	class VHHeader extends RecyclerView.ViewHolder {

		@BindView(R.id.listitem_header)
		ImageView header;

		@BindView(R.id.iw_region_flag)
		ImageView region_flag;

		@BindView(R.id.iw_region_flag_background)
		ImageView iw_region_flag_background;

		@BindView(R.id.iw_favorite_icon)
		ImageView favorite_icon;

		@BindView(R.id.progressBar_favorite)
		ProgressBar progressBar_favorite;

		@BindView(R.id.iw_threatlevel_icon)
		ImageView iw_threatlevel_icon;

		@BindView(R.id.region_threatlevel)
		TextView region_threatlevel;

		public VHHeader(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}
}
