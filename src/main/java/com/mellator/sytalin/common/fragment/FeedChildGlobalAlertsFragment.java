/*
 * Shows worldwide incidents from the Sytalin SDK world feed both as a scrolling list and as map
 * markers, keeping only the severities stored in the "alertfilter" preference. onCreateView binds
 * the views, builds the adapter over the shared incidents list and asks for the map
 * asynchronously. onMapReady then either shows the array given to newInstance or, after a restore,
 * fetches the feed again. showWorldIncidents fills the list and calls centerMap, which rebuilds
 * every marker through resetMap and addMapMarkers before moving the camera. markerIncidents links
 * each marker back to its incident, so tapping an info window opens the same alert dialog as
 * tapping a list row.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.GlobalFeedIncidentsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.CustomMapView;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.sytalin.sdk.CustomThreatType;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Displays list of worldwide incidents
 */
public class FeedChildGlobalAlertsFragment extends RootFragment
		implements GoogleMap.OnInfoWindowClickListener,
				OnMapReadyCallback {

	@BindView(R.id.recycler_view)
	RecyclerView					recyclerView;
	@BindView(R.id.nested_scroll_view)
	NestedScrollView				nested_scroll_view;
	@BindView(R.id.empty_response_alerts)
	TextView						empty_response_alerts;
	@BindView(R.id.swipe_refresh_layout)
	SwipeRefreshLayout				swipeRefreshLayout;
	@BindView(R.id.progress_bar)
	ProgressBar progressBar;
	@BindView(R.id.map_view)
	CustomMapView mapView;
	private GlobalFeedIncidentsAdapter	incidentsAdapter;
	private List<Incident>				incidents		= new ArrayList<>();
	/**
	 * Each incident marker maps to a one-entry map under the key "incident", and the
	 * current-location marker maps to an empty map. This map is cleared together with the map
	 * overlays in resetMap, and centerMap counts its entries to choose a camera move.
	 */
	private Map<Marker, Map<String, Incident>>	markerIncidents = new HashMap<>();
	private GoogleMap								googleMap;
	/**
	 * Set only through newInstance, and shown the first time the map becomes ready.
	 */
	private Incident[] worldIncidents;
	private static LinkedHashMap<String, String> translatedRegions;
	/**
	 * Zoom level used when the camera centres on the user's last known location.
	 */
	private final float defaultZoom = 2f;
	private Location currentLocation = null;
	/**
	 * Set when the view is rebuilt from saved state, so onMapReady fetches the feed instead of
	 * relying on worldIncidents, which only newInstance sets.
	 */
	private boolean needsRefresh = false;

	/**
	 * Draws one icon bitmap per incident from its severity's layer drawable, then adds a marker
	 * and a radius circle for each of the incident's locations; it returns at once if the map is
	 * not ready yet.
	 */
	private void addMapMarkers() {

		if (googleMap == null) {
			return;
		}

		if (incidents != null) {
			LayerDrawable markerIconHigh;
			LayerDrawable markerIconMedium;
			LayerDrawable markerIconLow;

			// The three severity drawables are shared across all incidents, so the threat-type
			// layer is first reset to this dummy to keep an earlier incident's custom icon from
			// carrying over.
			final Drawable tt_dummy = getResources().getDrawable(R.drawable.tt_dummy_map);

			markerIconHigh = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(Incident.Severity.HIGH));
			markerIconMedium = (LayerDrawable) getResources()
					.getDrawable(Utils.getAlertMapIcon(Incident.Severity.MEDIUM));
			markerIconLow = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(Incident.Severity.LOW));

			// Every severity is drawn into this one bitmap, sized from the LOW icon, and setBounds
			// stretches each icon to fill it.
			Bitmap bitmap = Bitmap.createBitmap(markerIconLow.getIntrinsicWidth(), markerIconLow.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			for (Incident incident : incidents) {
				LayerDrawable markerIcon = null;
				// Any severity other than HIGH or MEDIUM falls through to the low icon.
				if (incident.getSeverity() == Incident.Severity.HIGH) {
					markerIcon = markerIconHigh;
				} else if (incident.getSeverity() == Incident.Severity.MEDIUM) {
					markerIcon = markerIconMedium;
				} else {
					markerIcon = markerIconLow;
				}

				try {
					markerIcon.setDrawableByLayerId(R.id.threattype_map_icon, tt_dummy);
				} catch (Exception e) {
					Log.e("FeedChildGlobalAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
				}

				CustomThreatType[] customThreatTypes = incident.getCustomThreatTypes();
				if (customThreatTypes != null && customThreatTypes.length > 0) {
					// The custom threat-type icon is scaled to the dummy's intrinsic size so that
					// it fills the same layer slot.
					Bitmap bitmapCTT = Utils.parseCustomThreatTypePrioIcon(customThreatTypes);
					if (bitmapCTT != null) {
						try {
							BitmapDrawable drawableCTT = new BitmapDrawable(getResources(),
									Bitmap.createScaledBitmap(bitmapCTT, tt_dummy.getIntrinsicWidth(), tt_dummy.getIntrinsicHeight(), true)
							);
							markerIcon.setDrawableByLayerId(R.id.threattype_map_icon, drawableCTT);
						} catch (Exception e) {
							Log.e("FeedChildGlobalAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
						}
					}

				}

				// Clears the previous incident's pixels, which would otherwise show through the
				// transparent parts of the new icon.
				bitmap.eraseColor(Color.TRANSPARENT);
				markerIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				markerIcon.draw(canvas);

				com.sytalin.sdk.Location[] incidentLocations = incident.getLocations();
				// An incident with three locations yields three markers and three circles, all of
				// which lead back to the same incident.
				for (com.sytalin.sdk.Location loc : incidentLocations) {

					Map<String, Incident> map = new HashMap<>();
					map.put("incident", incident);

					LatLng pos = new LatLng(loc.getLocation().getLatitude(),
																loc.getLocation().getLongitude());

					Marker marker;
					MarkerOptions markerOpts = new MarkerOptions();
					// An anchor of (0.5, 0.9) puts the point near the bottom centre of the icon on
					// the location.
					markerOpts
							.position(pos)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor(0.5f, 0.9f)
							.title(incident.getHeading())
							.snippet(loc.getDescription())
					;

					// The circle radius is the location's radius in metres, and its stroke and
					// fill colours follow the incident's severity.
					CircleOptions circleOpts = new CircleOptions()
							.center(pos)
							.radius(loc.getRadius().floatValue()) // In meters
							.strokeColor(getResources().getColor(Utils.getSeverityStrokeColor(incident)))
							.strokeWidth(3f)
							.fillColor(getResources().getColor(Utils.getSeverityCircleFillColor(incident)))
					;

					marker = googleMap.addMarker(markerOpts);
					markerIncidents.put(marker, map);

					googleMap.addCircle(circleOpts);
				}

			}
		}

		// The user's position gets a default marker with hue 210 and an empty incident map, so its
		// info window opens nothing.
		if (currentLocation != null) {
			Map<String, Incident> map = new HashMap<>();
			LatLng pos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

			Marker marker;

			MarkerOptions markerOpts = new MarkerOptions();
			markerOpts
					.position(pos)
					.icon(BitmapDescriptorFactory.defaultMarker(210))
					.title(getResources().getString(R.string.map_current_location))
			;

			marker = googleMap.addMarker(markerOpts);
			markerIncidents.put(marker, map);

			googleMap.addMarker(markerOpts);

		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public @Nullable
	View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_child_alerts, container, false);
		ButterKnife.bind(this, view);

		// The fragment instance can outlive its view, and showWorldIncidents appends to this list,
		// so old entries are dropped here.
		if (incidents.size() > 0) {
			incidents.clear();
		}

		incidentsAdapter = new GlobalFeedIncidentsAdapter(view.getContext(), progressBar, incidents);

		RecyclerView.LayoutManager recyceLayoutManger = new LinearLayoutManager(getActivity().getApplicationContext());
		recyclerView.setLayoutManager(recyceLayoutManger);
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(incidentsAdapter);
		// Paging by scroll: when the last child's bottom equals the viewport bottom, the adapter
		// is asked to reveal more rows. For example, a child bottom of 2400 with a height of 800
		// and scrollY of 1600 gives diff 0.
		nested_scroll_view.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						View view = nested_scroll_view.getChildAt(nested_scroll_view.getChildCount() - 1);
						int diff = (view.getBottom() - (
								nested_scroll_view.getHeight() + nested_scroll_view.getScrollY()));
						if (diff == 0) {
							if (GlobalFeedIncidentsAdapter.showNext()) {
								incidentsAdapter.notifyDataSetChanged();
							}
							nested_scroll_view.scrollTo(0, view.getBottom());
						}
					}
				});


		// Tapping a row marks the incident read and opens its alert dialog.
		incidentsAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void setOnItemClick(View view, int position) {
				Incident incident = incidentsAdapter.getItem(position);
				Context context = getActivity().getApplicationContext();
				showIncidentAlert(context, incident);
			}
		});

		TypedValue typedValue = new TypedValue();
		Context context = view.getContext();
		// The refresh spinner takes its colour from the theme's colorPrimaryDark.
		context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
		int color = typedValue.data;
		swipeRefreshLayout.setColorSchemeColors(color);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh(true);
			}
		});

		String alert_filter = Utils.getStringFromPref(getActivity(), "alertfilter");

		// An empty stored filter is replaced by the JSON array of all three severities, while a
		// missing (null) value is left alone, so showWorldIncidents then keeps every incident.
		if (alert_filter != null && alert_filter.equals("")) {
			List<String> filter;
			filter = new ArrayList<>();
			filter.add("LOW");
			filter.add("MEDIUM");
			filter.add("HIGH");
			String strfilter = new Gson().toJson(filter);

			Utils.saveStringToPref(getActivity(), "alertfilter", strfilter);
		}

		// MapView needs its lifecycle forwarded by hand, which is why onResume, onPause,
		// onLowMemory and onDestroy below pass their calls on as well.
		mapView.onCreate(savedInstanceState);

		mapView.getMapAsync(this);

		if (savedInstanceState != null) {
			this.needsRefresh = true;
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Map<String, Incident> map = markerIncidents.get(marker);
		Incident incident = null;
		if (map != null && map.containsKey("incident")) {
			incident = map.get("incident");
		}
		if (incident != null) {
			showIncidentAlert(getContext(), incident);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;

		if (googleMap != null) {
			googleMap.setOnInfoWindowClickListener(this);
		}

		if (this.needsRefresh) {
			this.needsRefresh = false;
			this.refresh(true);
		} else {
			showWorldIncidents(this.worldIncidents);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		onDetach();
	}

	/**
	 * The incidents and regions are kept in fields rather than in fragment arguments, so they are
	 * not present after a restore.
	 */
	public static FeedChildGlobalAlertsFragment newInstance(Incident[] worldIncidents,
															LinkedHashMap<String, String> translatedRegions) {
		 FeedChildGlobalAlertsFragment f = new FeedChildGlobalAlertsFragment();
		 f.setWorldIncidents(worldIncidents);
		 f.setTranslatedRegions(translatedRegions);
		 return f;
	}

	/**
	 * Empties the list and the adapter before fetching; showWorldIncidents appends, so skipping
	 * this would duplicate every entry.
	 */
	public void refresh(Boolean showRefresh) {

		incidents.clear();
		incidentsAdapter.setData(incidents);
		this.fetchWorldFeed(showRefresh);
	}

	/**
	 * Redraws all markers, then chooses a camera move: a known location zooms to level 2 on it, a
	 * single marker zooms to level 10, and several markers are fitted to their bounds. With no
	 * markers the camera is not moved.
	 */
	private void centerMap() {

		if (googleMap == null) {
			return;
		}
		this.resetMap();

		if (currentLocation != null) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
					new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), defaultZoom);
			if (cu != null) {
				googleMap.moveCamera(cu);
			}
		} else if (markerIncidents.size() == 1 && currentLocation == null) {
			// show the single marker and add appropriate zoom
			LatLng coordinates = null;
			for (Map.Entry<Marker, Map<String, Incident>> entry : markerIncidents.entrySet()) {
				coordinates = entry.getKey().getPosition();
			}
			CameraUpdate cu = null;
			if (coordinates != null) {
				cu = CameraUpdateFactory.newLatLngZoom(coordinates, 10);
			}
			if (cu != null) {
				googleMap.moveCamera(cu);
			}

		} else if (markerIncidents.size() > 1) {
			// Add multiple markers with bounds: Automatically zooming in on groups of markers
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (Map.Entry<Marker, Map<String, Incident>> entry : markerIncidents.entrySet()) {
				builder.include(entry.getKey().getPosition());
			}

			moveCameraToBounds(builder.build(), getResources().getInteger(R.integer.map_padding));
		}
	}

	/**
	 * Shows the spinner only when asked; a result that arrives after the fragment has left its
	 * activity is dropped, and a failure shows the empty-state text.
	 */
	private void fetchWorldFeed(Boolean showRefreshAnimation) {
		swipeRefreshLayout.setRefreshing(showRefreshAnimation);

		(Sytalin.getIncidentWorldFeed(getActivity())).done(
			new DoneCallback<Incident[]>() {
				@Override
				public void onDone(Incident[] result) {
					if (getActivity() == null) {
						return;
					}
					showWorldIncidents(result);
				}
			}
		).fail(
			new FailCallback<Sytalin.Error>() {
				@Override
				public void onFail(Sytalin.Error result) {
					empty_response_alerts.setVisibility(View.VISIBLE);
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		);
	}

	/**
	 * Updates the read flag locally and redraws the list before syncing the feedback through the
	 * SDK.
	 */
	private void markIncidentRead(Context context, Incident incident) {
		incident.getFeedback(context).setIsRead(true);
		incidentsAdapter.notifyDataSetChanged();
		incident.syncFeedback(context);
	}

	/**
	 * Fitting bounds with padding needs a laid-out map. When the view height is still 0, the move
	 * waits for the first global layout, and the listener removes itself so that it runs only
	 * once; the older removal method is used below API 16.
	 */
	private void moveCameraToBounds(final LatLngBounds bounds, final int padding) {
		if (mapView.getHeight() > 0) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			if (cu != null) {
				googleMap.moveCamera(cu);
			}
		} else {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
							if (cu != null) {
								googleMap.moveCamera(cu);
							}

							ViewTreeObserver obs = mapView.getViewTreeObserver();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								//noinspection deprecation
								obs.removeGlobalOnLayoutListener(this);
							} else {
								obs.removeOnGlobalLayoutListener(this);
							}
						}
					});
		}
	}

	private void setTranslatedRegions(LinkedHashMap<String, String> translatedRegions) {
		this.translatedRegions = translatedRegions;
	}

	private void setWorldIncidents(Incident[] worldIncidents) { this.worldIncidents = worldIncidents; }

	/**
	 * Clears the overlays and the marker lookup together so that no stale marker stays in
	 * markerIncidents, then adds the markers again.
	 */
	private void resetMap() {
		if (googleMap == null) {
			return;
		}

		googleMap.clear();
		markerIncidents.clear();
		this.addMapMarkers();
	}

	/**
	 * Marks the incident read, then shows the AlertFragment dialog whether the region lookup
	 * succeeds or fails.
	 */
	private void showIncidentAlert(Context context, final Incident incident) {
		markIncidentRead(context, incident);

		Sytalin.getCurrentRegion(context).done(new DoneCallback<String>() {
			@Override
			public void onDone(String result) {
				new com.mellator.sytalin.common.fragment.AlertFragment().newInstance(incident)
						.show(getActivity().getSupportFragmentManager(), "alert");
			}
		}).fail(new FailCallback<Sytalin.Error>() {
			@Override
			public void onFail(Sytalin.Error result) {
				new com.mellator.sytalin.common.fragment.AlertFragment().newInstance(incident)
						.show(getActivity().getSupportFragmentManager(), "alert");
			}
		});
	}

	/**
	 * Adds feed incidents whose severity name appears in the stored filter string. For example,
	 * with ["LOW","HIGH"] a MEDIUM incident is skipped; with no stored filter every incident is
	 * added.
	 */
	private void showWorldIncidents(Incident[] incidentsWorld) {
		currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
		incidentsAdapter.setCurrentLocation(currentLocation);
		incidentsAdapter.setTranslatedRegions(translatedRegions);
		String alert_filter = Utils.getStringFromPref(getActivity(), "alertfilter");

		if (incidentsWorld != null) {
			for (int i=0; i<incidentsWorld.length; i++) {
				if (alert_filter != null) {
					if (alert_filter.contains(incidentsWorld[i].getSeverity().toString())) {
						this.incidents.add(incidentsWorld[i]);
					}
				} else {
					this.incidents.add(incidentsWorld[i]);
				}
			}
		}

		// An empty result after filtering shows the empty-state text.
		if (this.incidents.size() < 1) {
			empty_response_alerts.setVisibility(View.VISIBLE);
		} else {
			empty_response_alerts.setVisibility(View.GONE);
		}

		incidentsAdapter.setData(this.incidents);

		swipeRefreshLayout.setRefreshing(false);

		centerMap();
	}

}
