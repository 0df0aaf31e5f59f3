/*
 * Shows the user's alert feed as a paged list and as a map of markers and radius circles, both
 * filled from one incident list. Incidents come from the array passed to newInstance once the map
 * is ready, or from a new SDK fetch on swipe-to-refresh or after state restore. onIncidentsLoaded
 * filters them by the severities saved under the "alertfilter" preference, hands them to the
 * adapter and rebuilds the map. markerIncidents holds the marker-to-incident lookup and is cleared
 * and refilled with the map on every camera update. Tapping a row or a marker's info window marks
 * the incident read and opens it in an alert dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.MyFeedIncidentsAdapter;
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
 * Until getMapAsync delivers onMapReady, googleMap is null, and addMarkers, clearMapMarkers and
 * updateMapCamera do nothing.
 */
public class FeedChildMyAlertsFragment extends RootFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.empty_response_alerts)
    TextView empty_response_alerts;

    @BindView(R.id.nested_scroll_view)
    NestedScrollView nested_scroll_view;

    @BindView(R.id.custom_progressBar)
    ProgressBar progressBar;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.mapView)
    CustomMapView mapView;

    /**
     * Static, so the value from the latest newInstance call is shared by every instance and
     * outlives recreation of this fragment within the process.
     */
    private static LinkedHashMap<String, String> translatedRegions;

    private List<Incident> incidentList = new ArrayList<>();

    private MyFeedIncidentsAdapter adapter;

    private Incident[] incidents;

    /**
     * Static key of an incident to open automatically after the next load; onIncidentsLoaded
     * clears it after one pass, whether or not it matched.
     */
    private static String pendingIncidentKey;

    private GoogleMap googleMap;
    /**
     * Maps each marker to a one-entry map holding its incident under the key "incident"; the
     * current-location marker maps to an empty map, so its info window opens nothing. The map's
     * size also picks the camera mode in updateMapCamera.
     */
    private Map<Marker, Map<String, Incident>> markerIncidents = new HashMap<>();
    private Location currentLocation = null;
    /**
     * Used as the zoom when centring on the user's location and as a threshold: fitted bounds at
     * this zoom or wider are replaced by a view centred on that location.
     */
    private final float defaultZoom = 2.0f;
    /**
     * Set when the view is rebuilt from saved state, so onMapReady fetches fresh data instead of
     * using the incidents array.
     */
    private boolean restoredFromState = false;

    public FeedChildMyAlertsFragment() {
    }

    /**
     * Draws one severity-coloured marker and one radius circle per location of every incident in
     * incidentList, plus an azure default marker for currentLocation when known. Markers are
     * added, not replaced, so callers clear the map first (see clearMapMarkers).
     */
    private void addMarkers() {

        if (googleMap == null) {
            return;
        }
        if (incidentList != null) {
            for (Incident incident: incidentList) {
                for (com.sytalin.sdk.Location location: incident.getLocations()) {
                    Map<String, Incident> incidentMap = new HashMap<>();
                    incidentMap.put("incident", incident);
                    double lat = location.getLocation().getLatitude();
                    double lon = location.getLocation().getLongitude();
                    LatLng coordinates = new LatLng(lat, lon);
                    MarkerOptions markerOption = new MarkerOptions();

                    // The severity picks the base layered icon; its threat-type layer is set to a
                    // placeholder first, so the icon still renders when no custom icon is
                    // available.
                    LayerDrawable markerDrawable = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(incident.getSeverity()));
                    Drawable dummyDrawable = getResources().getDrawable(R.drawable.tt_dummy_map);
                    try {
                        markerDrawable.setDrawableByLayerId(R.id.threattype_map_icon, dummyDrawable);
                    } catch (Exception e) {
                        Log.e("FeedChildMyAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }

                    CustomThreatType[] customThreatTypes = incident.getCustomThreatTypes();
                    if ((customThreatTypes != null) && (customThreatTypes.length > 0)) {
                        Resources res = getResources();
                        Bitmap bitmap = Utils.parseCustomThreatTypePrioIcon(customThreatTypes);
                        if (bitmap != null) {
                            try {
                                // The custom icon is scaled to the placeholder's intrinsic size so
                                // it fills the same layer slot, e.g. a 96x96 bitmap becomes 48x48
                                // for a 48x48 placeholder. A failure only logs and keeps the
                                // placeholder.
                                Bitmap ico = Bitmap.createScaledBitmap(bitmap,
                                        dummyDrawable.getIntrinsicWidth(), dummyDrawable.getIntrinsicHeight(), true);
                                Drawable d = new BitmapDrawable(res, ico);
                                markerDrawable.setDrawableByLayerId(R.id.threattype_map_icon, d);
                            } catch (Exception e) {
                                Log.e("FeedChildMyAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
                            }
                        }

                    }
                    // Map markers take a bitmap, so the layered drawable is rasterised at its
                    // intrinsic size onto an ARGB_8888 canvas.
                    Bitmap markerBitmap = Bitmap.createBitmap(markerDrawable.getIntrinsicWidth(), markerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas drawableCanvas = new Canvas(markerBitmap);
                    markerDrawable.setBounds(0, 0, drawableCanvas.getWidth(), drawableCanvas.getHeight());
                    markerDrawable.draw(drawableCanvas);

                    // Anchor (0.5, 0.9) places the icon horizontally centred, with the point 90%
                    // down its height, on the coordinates.
                    markerOption.position(coordinates)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                            .anchor(0.5f, 0.9f)
                            .title(incident.getHeading())
                            .snippet(location.getDescription());

                    // Circle radius is in metres, taken from the location's radius; stroke and
                    // fill colours follow the incident's severity.
                    CircleOptions circleOptions = new CircleOptions()
                            .center(coordinates)
                            .radius(location.getRadius().floatValue())
                            .strokeColor(getResources().getColor(Utils.getSeverityStrokeColor(incident)))
                            .strokeWidth(3)
                            .fillColor(getResources().getColor(Utils.getSeverityCircleFillColor(incident)));

                    Marker marker = googleMap.addMarker(markerOption);
                    // Registering every marker lets onInfoWindowClick find its incident and lets
                    // updateMapCamera count and bound the markers.
                    markerIncidents.put(marker, incidentMap);
                    googleMap.addCircle(circleOptions);
                }
            }
        }

        // The user's position gets its own marker, which also counts towards markerIncidents' size
        // in updateMapCamera.
        if (currentLocation != null) {
            Map<String, Incident> incidentMap = new HashMap<>();
            double lat = currentLocation.getLatitude();
            double lon = currentLocation.getLongitude();
            LatLng coordinates = new LatLng(lat, lon);
            MarkerOptions markerOption = new MarkerOptions();

            markerOption.position(coordinates)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .title(getResources().getString(R.string.map_current_location));

            Marker marker = googleMap.addMarker(markerOption);

            markerIncidents.put(marker, incidentMap);

            googleMap.addMarker(markerOption);
        }
    }

    /**
     * The static setters share translatedRegions and pendingIncidentKey across instances; the
     * incidents array belongs to this instance and is consumed in onMapReady.
     */
    public static FeedChildMyAlertsFragment newInstance(Incident[] incidents, String pendingIncidentKey,
                                                        final LinkedHashMap<String, String> translatedRegions) {
        FeedChildMyAlertsFragment fragment = new FeedChildMyAlertsFragment();
        fragment.setIncidents(incidents);
        fragment.setPendingIncidentKey(pendingIncidentKey);
        fragment.setTranslatedRegions(translatedRegions);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_child_alerts, container, false);
        ButterKnife.bind(this, rootView);

        // The list field outlives the view, so it is emptied when the view is rebuilt; otherwise
        // the next load would append to the old rows.
        if (incidentList.size() > 0) {
            incidentList.clear();
        }

        adapter = new MyFeedIncidentsAdapter(rootView.getContext(), progressBar, incidentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Disable item animations
        recyclerView.setItemAnimator(null);

        recyclerView.setAdapter(adapter);
        // Pages in more rows when the scroll view reaches its bottom: diff is how far the last
        // child's bottom lies below the visible bottom. Example: child bottom 2000, view height
        // 800, scrollY 1200 gives 0, so showNext is asked to reveal the next batch.
        nested_scroll_view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = nested_scroll_view.getChildAt(nested_scroll_view.getChildCount() - 1);
                int diff = (view.getBottom() - (nested_scroll_view.getHeight() + nested_scroll_view.getScrollY()));

                if (diff == 0) {
                    //Scrolled to bottom, show next incidents
                    if (MyFeedIncidentsAdapter.showNext()) {
                        adapter.notifyDataSetChanged();
                    }
                    // Scrolls to the last child's bottom as measured before the data change.
                    nested_scroll_view.scrollTo(0, view.getBottom());
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                Incident incident = adapter.getItem(position);
                Context context = getActivity().getApplicationContext();
                openIncidentAlert(context, incident);
            }
        });

        TypedValue typedValue = new TypedValue();
        rootView.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        swipeRefreshLayout.setColorSchemeColors(color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        // Seeds the severity filter: a stored empty string is replaced by the JSON list
        // ["LOW","MEDIUM","HIGH"]. A null value is left alone, and onIncidentsLoaded then keeps
        // every incident.
        String selectedFilters = Utils.getStringFromPref(getActivity(),"alertfilter");

        if (selectedFilters != null){
            if (selectedFilters.equals("")){
                ArrayList<String> filters = new ArrayList<>();

                filters.add("LOW");
                filters.add("MEDIUM");
                filters.add("HIGH");

                Gson gson = new Gson();
                String filtersJson = gson.toJson(filters);
                Utils.saveStringToPref(getActivity(),"alertfilter",filtersJson);
            }
        }

        // MapView needs onCreate forwarded before getMapAsync; the other lifecycle calls are
        // forwarded in onPause, onResume, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        return rootView;
    }

    /**
     * Shows the refresh spinner if asked, then loads the feed asynchronously. Success goes through
     * onIncidentsLoaded; failure shows the empty message and stops the spinner.
     */
    private void fetchIncidentFeed(Boolean showRefresh) {

        swipeRefreshLayout.setRefreshing(showRefresh);
        Sytalin.getIncidentFeed(getActivity())
                .done(new DoneCallback<Incident[]>() {
                    @Override
                    public void onDone(Incident[] incidentRes) {
                        onIncidentsLoaded(incidentRes);
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        empty_response_alerts.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void setTranslatedRegions(LinkedHashMap<String, String> translatedRegions) {
        FeedChildMyAlertsFragment.translatedRegions = translatedRegions;
    }

    private void setIncidents(Incident[] incidents) {
        this.incidents = incidents;
    }

    private void setPendingIncidentKey(String pendingIncidentKey) {
        FeedChildMyAlertsFragment.pendingIncidentKey = pendingIncidentKey;
    }

    /**
     * Only markers built from incidents carry an "incident" entry, so the current-location marker
     * or an unknown marker opens nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Map<String, Incident> markerMap = markerIncidents.get(marker);
        Incident incident = null;
        if (markerMap != null && markerMap.containsKey("incident")) {
            incident = markerMap.get("incident");
        }

        if (incident != null) {
            openIncidentAlert(getContext(), incident);
        }
    }

    /**
     * newLatLngBounds with padding needs the map view to have a size, so the move runs now when
     * the height is positive, or otherwise once on the next global layout.
     */
    private void moveCameraToBounds(LatLngBounds latLngBounds, int padding) {
        if (mapView.getHeight() > 0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
            if (cu != null) {
                googleMap.moveCamera(cu);
                // If fitting the bounds leaves the camera at zoom 2 or wider, e.g. markers spread
                // far apart, the view is recentred on the user at zoom 2.
                if (googleMap.getCameraPosition().zoom <= defaultZoom && currentLocation != null) {
                    LatLng coordinates = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    CameraUpdate cu2 = CameraUpdateFactory.newLatLngZoom(coordinates, defaultZoom);
                    if (cu2 != null) {
                        googleMap.moveCamera(cu2);
                    }
                }
            }
        }
        else {
            final LatLngBounds bounds = latLngBounds;
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            if (cu != null) {
                                googleMap.moveCamera(cu);
                                if (googleMap.getCameraPosition().zoom <= defaultZoom && currentLocation != null) {
                                    LatLng coordinates = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                    cu = CameraUpdateFactory.newLatLngZoom(coordinates, defaultZoom);
                                    if (cu != null) {
                                        googleMap.moveCamera(cu);
                                    }
                                }
                            }

                            ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();

                            // The listener removes itself after the first layout so later layouts
                            // don't move the camera again; the removal method has a different name
                            // before Jelly Bean.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            }
                            else {
                                viewTreeObserver.removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }
    }

    /**
     * Appends the loaded incidents to incidentList without clearing it, so callers start from an
     * empty list (refresh and onCreateView clear it). Returns early when detached, because
     * preferences, location and dialogs need the activity.
     */
    private void onIncidentsLoaded(Incident[] incidents) {
        if (getActivity() == null) {
            return;
        }
        // The last known location goes to the adapter and is also used for the map's location
        // marker and camera.
        currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
        adapter.setCurrentLocation(currentLocation);
        adapter.setTranslatedRegions(translatedRegions);

        String selectedFilters = Utils.getStringFromPref(getActivity(),"alertfilter");

        if (incidents != null) {
            for (int i = 0; i< incidents.length; i++) {
                if (selectedFilters != null){
                    // The filter match is a substring test on the stored JSON text: with
                    // ["LOW","HIGH"] stored, an incident whose severity string is MEDIUM is
                    // skipped.
                    if (selectedFilters.contains(incidents[i].getSeverity().toString())){
                        incidentList.add(incidents[i]);
                    }
                }else{
                    incidentList.add(incidents[i]);
                }
            }
        }
        // The empty message follows the filtered list, so a feed whose incidents are all filtered
        // out also shows it.
        if (incidentList.size() < 1) {
            empty_response_alerts.setVisibility(View.VISIBLE);
        }
        else {
            empty_response_alerts.setVisibility(View.GONE);
        }
        adapter.setData(incidentList);
        swipeRefreshLayout.setRefreshing(false);

        // Rebuilds the markers from the new list and moves the camera.
        updateMapCamera();

        // The pending key is matched against the raw array, so the incident opens even if the
        // severity filter hid it from the list; clearing the key afterwards makes it open only
        // once.
        if (pendingIncidentKey != null) {
            Context context = null;
            for (Incident incident : incidents) {
                if (incident.getKey().equals(pendingIncidentKey)) {
                    if (getActivity() != null) {
                        context = getActivity().getApplicationContext();
                        openIncidentAlert(context, incident);
                    }
                }
            }
            pendingIncidentKey = null;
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
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onDetach();
    }

    /**
     * Empties the list and adapter first because onIncidentsLoaded appends; the spinner flag is
     * passed on to fetchIncidentFeed.
     */
    public void refresh(Boolean showRefresh) {
        incidentList.clear();
        adapter.setData(incidentList);
        fetchIncidentFeed(showRefresh);
    }

    /**
     * googleMap is first set here, so loading starts here and markers can be drawn. A restored
     * view fetches anew through refresh; a new one uses the array from newInstance.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (this.googleMap != null) {
            this.googleMap.setOnInfoWindowClickListener(this);
        }

        if (restoredFromState) {
            restoredFromState = false;
            refresh(true);
        }
        else {
            onIncidentsLoaded(incidents);
        }
    }

    /**
     * Rebuilds all markers, then picks the camera from markerIncidents' size, which counts
     * incident locations plus one when the current location is known.
     */
    private void updateMapCamera() {
        if (googleMap != null) {
            clearMapMarkers();
            // Size 1 with a known location means only the user marker exists, so the camera
            // centres on it at zoom 2.
            if ((markerIncidents.size() == 1) && (currentLocation != null)) {
                CameraUpdate cu = null;
                LatLng coordinates = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                cu = CameraUpdateFactory.newLatLngZoom(coordinates, defaultZoom);
                if (cu != null) {
                    googleMap.moveCamera(cu);
                }
            }
            else if ((markerIncidents.size() == 1) && (currentLocation == null)) {
                // A single incident marker and no location: the camera centres on that marker at
                // zoom 10.
                LatLng coordinates = null;
                for (Map.Entry markerMapItem : markerIncidents.entrySet()) {
                    Marker marker = (Marker) markerMapItem.getKey();
                    coordinates = marker.getPosition();
                }
                CameraUpdate cu = null;
                if (coordinates != null) {
                    cu = CameraUpdateFactory.newLatLngZoom(coordinates, 10);
                }
                if (cu != null) {
                    googleMap.moveCamera(cu);
                }
            }
            else if (markerIncidents.size() > 1){
                // Several markers: all of them are fitted, with padding from resources, through
                // moveCameraToBounds.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (Map.Entry markerMapItem : markerIncidents.entrySet()) {
                    Marker marker = (Marker) markerMapItem.getKey();
                    builder.include(marker.getPosition());
                }

                LatLngBounds bounds = builder.build();
                int padding = getResources().getInteger(R.integer.map_padding);

                moveCameraToBounds(bounds, padding);
            }
        }
    }

    /**
     * Clears the map and markerIncidents together so the lookup holds no markers that are gone
     * from the map, then redraws from incidentList.
     */
    private void clearMapMarkers() {
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        markerIncidents.clear();
        addMarkers();
    }

    /**
     * Marks the incident read, then shows it in an alert dialog. The region lookup's success and
     * failure paths show the same dialog, so it opens either way.
     */
    private void openIncidentAlert(Context context, final Incident incident) {
        markIncidentAsRead(context, incident);
        Sytalin.getCurrentRegion(context)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String region) {
                        // The callback can arrive after the fragment is detached, and with no
                        // activity there is no fragment manager to show the dialog.
                        if (getActivity() == null) {
                            return;
                        }
                        AlertFragment alertFragment = new AlertFragment().newInstance(incident);
                        alertFragment.show(getActivity().getSupportFragmentManager(), "alert");
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        if (getActivity() == null) {
                            return;
                        }
                        AlertFragment alertFragment = new AlertFragment().newInstance(incident);
                        alertFragment.show(getActivity().getSupportFragmentManager(), "alert");
                    }
                });
    }

    /**
     * The read flag is set locally and the list redrawn before syncFeedback runs, so the row
     * updates at once.
     */
    private void markIncidentAsRead(Context context, final Incident incident) {
        incident.getFeedback(context).setIsRead(true);
        adapter.notifyDataSetChanged();
        incident.syncFeedback(context);
    }
}
