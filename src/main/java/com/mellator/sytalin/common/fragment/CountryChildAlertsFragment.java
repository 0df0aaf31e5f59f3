/*
 * Shows a region's incidents both as a paged list and as clustered markers on a Google map, and
 * opens an alert dialog when a list row or a marker's info window is tapped. Incidents handed in
 * through newInstance are not shown until the map is ready: onMapReady sets up the cluster manager
 * and its listeners, then calls displayIncidents. displayIncidents appends to the shared
 * incidentList, refreshes the adapter and calls updateCamera, which rebuilds every marker through
 * clearMap and addAlertMarkers before moving the camera. Pull-to-refresh empties the list and
 * fetches the recent incidents of the region stored in preferences, feeding them through the same
 * displayIncidents path. The circles map is shared with the cluster renderer.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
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
import com.mellator.sytalin.common.adapters.CountryIncidentsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.CustomMapAlertClusterItem;
import com.mellator.sytalin.common.utils.CustomMapAlertClusterRenderer;
import com.mellator.sytalin.common.utils.CustomMapView;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.sytalin.sdk.CustomThreatType;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CountryChildAlertsFragment extends RootFragment implements OnMapReadyCallback, ClusterManager.OnClusterItemClickListener<CustomMapAlertClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<CustomMapAlertClusterItem> {

    @BindView(R.id.rw_fragment_common_child_alerts)
    RecyclerView recyclerView;
    @BindView(R.id.mv_fragment_common_child_alerts)
    CustomMapView mapView;
    @BindView(R.id.tw_empty_response_alerts)
    TextView empty_response_alerts;
    @BindView(R.id.pb_fragment_common_child_alerts)
    ProgressBar progressBar;
    @BindView(R.id.nsv_fragment_common_child_alerts)
    NestedScrollView nested_scroll_view;
    @BindView(R.id.srl_fragment_common_child_alerts)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Incidents passed to newInstance; they are first displayed from onMapReady, not from
     * onCreateView.
     */
    private Incident[] incidents;
    private CountryIncidentsAdapter incidentsAdapter;
    /**
     * Backing list handed to the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<Incident> incidentList = new ArrayList<Incident>();
    /**
     * Every incident location added by addAlertMarkers; updateCamera counts these to choose
     * between centring on the user, one point, or a bounding box.
     */
    private List<LatLng> latLngs = new ArrayList<LatLng>();
    private GoogleMap googleMap;
    private Location currentLocation = null;
    /**
     * Static, so it is shared by every instance: whichever newInstance call ran last decides the
     * regions that any instance passes to its adapter.
     */
    private static LinkedHashMap<String, String> translatedRegions = null;
    private ClusterManager<CustomMapAlertClusterItem> clusterManager;
    /**
     * Zoom used only when there are no incident coordinates but the current location is known.
     */
    private final float defaultZoom = 2;
    /**
     * Circles drawn for tapped cluster items, keyed by item; the same map object is given to the
     * cluster renderer in onMapReady.
     */
    private HashMap<CustomMapAlertClusterItem, Circle> circles = new HashMap<CustomMapAlertClusterItem, Circle>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_common_child_alerts, container, false);
        ButterKnife.bind(this, rootView);

        // onCreateView can run again for the same instance while the field keeps its items, and
        // displayIncidents only appends, so stale incidents are dropped here to avoid duplicate
        // rows.
        if (this.incidentList.size() > 0) {
            this.incidentList.clear();
        }

        this.incidentsAdapter = new CountryIncidentsAdapter(rootView.getContext(), progressBar, incidentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        this.recyclerView.setLayoutManager(layoutManager);
        // Removing the item animator stops row animations on the many full notifyDataSetChanged
        // refreshes.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(incidentsAdapter);

        nested_scroll_view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The last child is the scrolled content; diff is how far its bottom lies below
                // the visible bottom. For example, a child bottom of 2000 with height 800 and
                // scrollY 1200 gives 0, meaning the end is reached.
                View view = nested_scroll_view.getChildAt(nested_scroll_view.getChildCount() - 1);
                int diff = (view.getBottom() - (nested_scroll_view.getHeight() + nested_scroll_view
                        .getScrollY()));

                if (diff == 0) {
                    // The adapter is told its data changed only when the static showNext() returns
                    // true.
                    if (CountryIncidentsAdapter.showNext()) incidentsAdapter.notifyDataSetChanged();

                    // Keeps the view pinned to the content's bottom edge after the adapter update.
                    nested_scroll_view.scrollTo(0, view.getBottom());
                }
            }
        });

        this.incidentsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                Incident selectedIncident = incidentsAdapter.getItem(position);
                Context context = getActivity().getApplicationContext();

                openAlert(context, selectedIncident);
            }
        });

        TypedValue typedValue = new TypedValue();
        // Looks up colorPrimaryDark in the current theme with references resolved, so
        // typedValue.data holds the value used as the refresh spinner colour.
        rootView.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;

        swipeRefreshLayout.setColorSchemeColors(color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied first because displayIncidents appends; without this a
                // refresh would repeat every incident.
                incidentList.clear();
                incidentsAdapter.notifyDataSetChanged();
                loadRegionIncidents();
            }
        });

        // The MapView needs its onCreate call before use; getMapAsync later calls onMapReady,
        // which starts the first display.
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(this);

        return rootView;
    }

    /**
     * The incidents and regions are kept in fields, not in an arguments Bundle.
     */
    public static CountryChildAlertsFragment newInstance(Incident[] incidents, LinkedHashMap<String, String> regions) {
        CountryChildAlertsFragment fragment = new CountryChildAlertsFragment();
        fragment.setIncidents(incidents);
        fragment.setTranslatedRegions(regions);

        return fragment;
    }

    /**
     * Requests only recent incidents for the single region key read from preferences under
     * selectedregion_key, and uses just the first element of the response.
     */
    private void loadRegionIncidents() {
        swipeRefreshLayout.setRefreshing(true);

        Sytalin
                .getRegionInformationForRegions(getActivity().getApplicationContext(), new String[]{Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key))}, Sytalin.RegionInformationFlags.RECENT_INCIDENTS)
                .done(new DoneCallback<RegionInformation[]>() {
                    @Override
                    public void onDone(RegionInformation[] regionInformations) {
                        // A null incident array is treated like an empty result: the list was
                        // already cleared in onRefresh, so only the empty message is shown and the
                        // spinner stopped.
                        if (regionInformations[0].getRecentIncidents() != null) {
                            displayIncidents(regionInformations[0].getRecentIncidents());
                        } else {
                            empty_response_alerts.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // Failure ends the same way as an empty result.
                        empty_response_alerts.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void setIncidents(Incident[] incidents) {
        this.incidents = incidents;
    }

    private void setTranslatedRegions(LinkedHashMap<String, String> regions) {
        translatedRegions = regions;
    }

    private void displayIncidents(Incident[] incidents) {
        // The last known location is read again on each display; the adapter uses it, and
        // addAlertMarkers and updateCamera read the field afterwards.
        this.currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());

        this.incidentsAdapter.setCurrentLocation(this.currentLocation);
        this.incidentsAdapter.setTranslatedRegions(translatedRegions);

        // A null array adds nothing, which leads to the empty message below.
        if (incidents != null) {
            for (int i = 0; i < incidents.length; i++) {
                incidentList.add(incidents[i]);
            }
        }

        // Visibility depends on the whole list, not just the incidents passed in this call.
        if (incidentList.size() < 1) {
            empty_response_alerts.setVisibility(View.VISIBLE);
        } else {
            empty_response_alerts.setVisibility(View.GONE);
        }

        this.incidentsAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        // When the map is not ready yet, updateCamera returns at once and no markers are drawn.
        updateCamera();
    }

    /**
     * Marks the incident read, then shows the alert dialog; because both the done and fail
     * callbacks of getCurrentRegion show the same dialog and ignore the result, it appears either
     * way once the call settles.
     */
    private void openAlert(final Context context, final Incident selectedIncident) {
        markAsRead(context, selectedIncident);

        Sytalin.getCurrentRegion(context)
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String result) {
                        new AlertFragment().newInstance(selectedIncident).show(getActivity().getSupportFragmentManager(), "alert");
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        new AlertFragment().newInstance(selectedIncident).show(getActivity().getSupportFragmentManager(), "alert");
                    }
                });
    }

    /**
     * The read flag is set locally and the list refreshed straight away so the row reflects it,
     * then the feedback is synced.
     */
    private void markAsRead(Context context, Incident incident) {
        incident.getFeedback(context).setIsRead(true);
        incidentsAdapter.notifyDataSetChanged();
        incident.syncFeedback(context);
    }

    @Override
    public boolean onClusterItemClick(CustomMapAlertClusterItem item) {
        showAlertCircle(this.getContext(), item);
        // Returning false leaves the default marker-click handling in place after the circle is
        // drawn.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(CustomMapAlertClusterItem item) {
        Incident incident = item.getIncident();
        // Items with no incident get no dialog.
        if (incident != null) {
            openAlert(getContext(), incident);
        }
    }

    /**
     * Removes any circles already on the map and from the map of circles, then draws one around
     * the tapped item using its radius and the incident's severity colours.
     */
    private void showAlertCircle(Context context, CustomMapAlertClusterItem item) {
        if(circles != null) {
            for(HashMap.Entry<CustomMapAlertClusterItem, Circle> entry : circles.entrySet()) {
                CustomMapAlertClusterItem cli = entry.getKey();
                Circle c = entry.getValue();

                if(c != null) {
                    c.remove();
                    circles.remove(cli);
                }
            }
        }

        // The item's radius is passed through floatValue and used as the circle radius in metres;
        // stroke and fill come from colour resource ids chosen by severity.
        CircleOptions circleOptions = new CircleOptions()
                .center(item.getPosition())
                .radius(item.getRadius().floatValue())
                .strokeColor(context.getResources().getColor(Utils.getSeverityStrokeColor(item.getIncident())))
                .strokeWidth(3)
                .fillColor(context.getResources().getColor(Utils.getSeverityCircleFillColor(item.getIncident())));

        // Without a map the prepared options are dropped and nothing is recorded.
        if(googleMap != null && circles != null) {
            Circle circle = googleMap.addCircle(circleOptions);
            circles.put(item, circle);
        }
    }

    /**
     * Wipes all map markers and circles, the collected coordinates and the cluster items, then
     * rebuilds them from incidentList. clusterManager is created in onMapReady together with
     * googleMap, so the null check above also covers it.
     */
    private void clearMap() {
        if (googleMap == null) return;

        googleMap.clear();
        latLngs.clear();
        clusterManager.clearItems();
        addAlertMarkers();
    }

    private void addAlertMarkers() {
        if (googleMap == null) return;

        if (this.incidentList != null) {
            /* Severity drawables combined with the threat type icon */
            Drawable dummy = getResources().getDrawable(R.drawable.tt_dummy_map);
            // The three severity drawables are loaded once and reused for every incident; only
            // their threat-type layer changes from one incident to the next.
            LayerDrawable highResAlerts = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(Incident.Severity.HIGH));
            LayerDrawable mediumResAlerts = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(Incident.Severity.MEDIUM));
            LayerDrawable lowResAlerts = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(Incident.Severity.LOW));

            LayerDrawable imgData = null;

            for (final Incident incident : this.incidentList) {
                if(incident.getSeverity() == Incident.Severity.HIGH) {
                    imgData = highResAlerts;
                } else if (incident.getSeverity() == Incident.Severity.MEDIUM) {
                    imgData = mediumResAlerts;
                } else {
                    imgData = lowResAlerts;
                }

                try {
                    // Resetting the layer to the dummy icon first stops a custom icon set for an
                    // earlier incident of the same severity from carrying over.
                    imgData.setDrawableByLayerId(R.id.threattype_map_icon, dummy);
                } catch (Exception e) {
                    Log.e("CountryChildAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }

                CustomThreatType[] ctTypes = incident.getCustomThreatTypes();
                Bitmap bMap = null;

                if(ctTypes != null && ctTypes.length > 0) {
                    // A custom icon is built only when custom threat types exist; if parsing
                    // yields null the dummy icon stays.
                    bMap = Utils.parseCustomThreatTypePrioIcon(ctTypes);
                }

                if(bMap != null) {
                    try {
                        // The custom bitmap is scaled to the dummy's intrinsic size so it fills
                        // the same layer slot.
                        BitmapDrawable bd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bMap, dummy.getIntrinsicWidth(), dummy.getIntrinsicHeight(), true));
                        imgData.setDrawableByLayerId(R.id.threattype_map_icon, bd);
                    } catch (Exception e) {
                        Log.e("CountryChildAlerts", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }
                }

                // Each incident's icon is drawn onto its own bitmap, sized from the low-severity
                // drawable, right before that incident's cluster items take their descriptor
                // from it.
                Bitmap bitmap = Bitmap.createBitmap(
                        lowResAlerts.getIntrinsicWidth(),
                        lowResAlerts.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // Bounds must be set before draw, otherwise the drawable has no area on the
                // canvas.
                imgData.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                imgData.draw(canvas);

                // Each location becomes its own cluster item sharing the incident's marker bitmap,
                // and its coordinate is recorded for the camera.
                for (com.sytalin.sdk.Location loc : incident.getLocations()) {
                    LatLng loc_latLng = new LatLng(loc.getLocation().getLatitude(), loc.getLocation().getLongitude());
                    this.latLngs.add(loc_latLng);

                    CustomMapAlertClusterItem cc = new CustomMapAlertClusterItem(loc_latLng, loc.getRadius(), incident, loc.getDescription(), BitmapDescriptorFactory.fromBitmap(bitmap));
                    this.clusterManager.addItem(cc);
                }
            }
            // Items added to the manager are not rendered until cluster() runs.
            clusterManager.cluster();
        }

        // The user's position gets a plain azure marker added directly to the map, outside the
        // clustering.
        if (this.currentLocation != null) {
            LatLng loc_latLng = new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
            MarkerOptions options = new MarkerOptions().position(loc_latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).title(getResources().getString(R.string.map_current_location));
            googleMap.addMarker(options);
        }
    }

    /**
     * Chooses the camera from the coordinates rebuilt by clearMap. For example: no coordinates
     * with a known location centres on the user at zoom 2; one coordinate centres on it at zoom
     * 10; two or more fit a box with the map_padding resource; no coordinates and no location
     * leaves the camera where it is.
     */
    private void updateCamera() {
        if (googleMap == null) return;

        clearMap();

        if (this.latLngs.size() == 0 && this.currentLocation != null) {
            final CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()), defaultZoom);

            if (googleMap != null && camera != null) {
                googleMap.moveCamera(camera);
            }

            return;
        }

        if (this.latLngs.size() > 0) {
            if (this.latLngs.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (LatLng alertCoordinate : this.latLngs) {
                    builder.include(alertCoordinate);
                }

                LatLngBounds bounds = builder.build();
                int padding = getResources().getInteger(R.integer.map_padding);
                fitBounds(bounds, padding);
            } else {
                // With exactly one coordinate the loop leaves that coordinate in latLng_1.
                LatLng latLng_1 = null;

                for (LatLng alertCoordinate : this.latLngs) {
                    latLng_1 = alertCoordinate;
                }

                CameraUpdate camera = null;

                if (latLng_1 != null) {
                    camera = CameraUpdateFactory.newLatLngZoom(latLng_1, 10);
                }

                if (googleMap != null && camera != null) {
                    googleMap.moveCamera(camera);
                }
            }
        }
    }

    /**
     * A bounds camera update needs the map view to have a size, so with height 0 the move waits
     * for the next layout pass and the listener then removes itself to run only once.
     */
    private void fitBounds(final LatLngBounds bounds, final int padding) {
        if (this.mapView.getHeight() > 0) {
            final CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            if (camera != null) {
                googleMap.moveCamera(camera);
            }
        } else {
            // The map has no size yet; wait for layout before fitting the bounds
            this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            final CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                            if (camera != null) {
                                googleMap.moveCamera(camera);
                            }

                            ViewTreeObserver obs = mapView.getViewTreeObserver();
                            // Before Jelly Bean the removal method has the older
                            // removeGlobalOnLayoutListener name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeGlobalOnLayoutListener(this);
                            } else {
                                obs.removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
            );
        }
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
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (this.googleMap != null) {
            this.clusterManager = new ClusterManager<CustomMapAlertClusterItem>(this.getContext(), this.googleMap);
            // The renderer receives the same circles map this fragment fills in showAlertCircle.
            this.clusterManager.setRenderer(new CustomMapAlertClusterRenderer(this.getActivity(), this.googleMap, this.clusterManager, circles));
        }

        if (this.googleMap != null && this.clusterManager != null) {
            this.clusterManager.setOnClusterItemInfoWindowClickListener(this);
            this.clusterManager.setOnClusterItemClickListener(this);
            // The cluster manager is made the map's info-window, camera-idle and marker-click
            // handler, so it re-clusters after camera moves and forwards clicks to the item
            // listeners set above.
            this.googleMap.setOnInfoWindowClickListener(this.clusterManager);
            this.googleMap.setInfoWindowAdapter(this.clusterManager.getMarkerManager());
            this.googleMap.setOnCameraIdleListener(this.clusterManager);
            this.googleMap.setOnMarkerClickListener(this.clusterManager);
        }

        // First display of the incidents from newInstance, now that the map and cluster manager
        // exist.
        displayIncidents(this.incidents);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView needs the fragment's pause, resume, destroy and low-memory events forwarded
        // to it.
        this.mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed with the view, before super, because onCreateView builds a new
        // MapView each time.
        this.mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
    }
}
