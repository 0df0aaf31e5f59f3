/*
 * Shows the device's last known location on a map together with its address, coordinates, accuracy
 * and time of the fix. It can also share the location as a maps link and open FAQ and POI dialogs.
 * The map arrives asynchronously through onMapReady. A refresh needed after state restore is held
 * in pendingRefresh until then, and camera work is skipped while googleMap is null. A refresh asks
 * Sytalin to update the position but reads the last known location straight away. updateViews then
 * redraws the marker and posts updateAddressRunnable, which fills in the address and coordinate
 * fields. The POI button appears only when a POI feature enables medical or accommodation points.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.utils.CustomMapView;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.ArrayList;
import java.util.Date;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistanceChildLocationFragment extends RootFragment implements OnMapReadyCallback {

    @BindView(R2.id.refresh_button)
    Button refresh_button;
    @BindView(R2.id.share_button)
    Button share_button;
    @BindView(R2.id.poi_providers_button)
    Button poi_providers_button;
    @BindView(R2.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R2.id.faq_button)
    Button faq_button;
    @BindView(R2.id.address)
    TextView address;
    @BindView(R2.id.mapView)
    CustomMapView mapView;
    @BindView(R2.id.empty_response)
    TextView empty_response;
    @BindView(R2.id.coord_lat_value)
    TextView coord_lat_value;
    @BindView(R2.id.coord_long_value)
    TextView coord_long_value;
    @BindView(R2.id.coord_acc_value)
    TextView coord_acc_value;
    @BindView(R2.id.coord_last_update_value)
    TextView coord_last_update_value;
    @BindView(R2.id.current_location)
    LinearLayout current_location;

    /**
     * Null until onMapReady; every map helper returns early while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Seeded by newInstance and replaced on each refresh; a null value means no location to show.
     */
    private Location lastLocation;
    /**
     * Created in onCreateView, so updateViews must not run before the view exists.
     */
    private Handler handler = null;
    final private float locationZoom = 15;
    final private float worldZoom = 2;
    /**
     * Rebuilt on each camera move, so it holds exactly one marker when lastLocation is set and
     * none otherwise.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private boolean poiAvailable = false;
    /**
     * Set when the view is recreated from saved state; the refresh runs once the map is ready.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // A pending refresh re-reads the location with the spinner shown. Otherwise the location
        // passed to newInstance is drawn as is.
        if ( pendingRefresh ) {
            pendingRefresh = false;
            refresh(true);
        } else {
            updateViews();
        }
        loadPoiFeatures();
    }

    /**
     * Runs on the handler posted by updateViews and fills the detail section from lastLocation. It
     * is the only place that makes that section visible.
     */
    private Runnable updateAddressRunnable = new Runnable() {
        @Override
        public void run() {
            if(lastLocation != null) {
                String locAddress = Utils.getCompleteAddressString(getActivity(), lastLocation.getLatitude(), lastLocation.getLongitude());
                // An address of length 0 or 1 is shown as the unknown-location text.
                if (locAddress != null && locAddress.length() > 1) {
                    address.setText(locAddress);
                } else {
                    address.setText(getResources().getText(R.string.assistance_location_uknown));
                }
                coord_lat_value.setText(String.valueOf(lastLocation.getLatitude()));
                coord_long_value.setText(String.valueOf(lastLocation.getLongitude()));
                coord_acc_value.setText(String.valueOf( Utils.getAccuracyMetersOrFeet(getActivity().getApplicationContext(), lastLocation.getAccuracy())));

                // Location.getTime is milliseconds since the epoch, so it converts straight to a
                // Date for formatting.
                Date d = new Date( lastLocation.getTime());
                coord_last_update_value.setText( Utils.parseDateAndtime(getActivity().getApplicationContext(), d));

                current_location.setVisibility(View.VISIBLE);
            }

        }
    };

    private void moveCameraToLocation(){

        if(googleMap == null) {
            return;
        }
        clearMap();
        final CameraUpdate zoom;
        // Since clearMap adds a marker only when lastLocation is set, this branch zooms to street
        // level (15) on the location. Without a location it shows the whole world centred on 0,0
        // at zoom 2.
        if(markers.size() == 1 && lastLocation != null){
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            zoom = CameraUpdateFactory.newLatLngZoom(latLng, locationZoom);
            if(zoom == null) return;

        } else {
            zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), worldZoom);
            if(zoom == null) return;
        }
        googleMap.moveCamera(zoom);
    }

    private void clearMap(){
        if (googleMap == null) {
            return;
        }
        // Clears every map marker and the tracked list together, then re-adds the current location
        // marker so the two stay in step.
        googleMap.clear();
        markers.clear();
        addCurrentLocationMarker();
    }

    private void addCurrentLocationMarker(){
        if(googleMap == null) return;
        if(lastLocation != null ){
            final LatLng latLng = new LatLng( lastLocation.getLatitude(), lastLocation.getLongitude());
            final MarkerOptions markerOptions = new MarkerOptions();
            // An azure default pin titled with the current-location string.
            markerOptions.position(latLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .title( getResources().getString(R.string.map_current_location) );
            final Marker marker = googleMap.addMarker(markerOptions);
            markers.add(marker);
            googleMap.addMarker(markerOptions);
        }
    }

    private void requestLocation(){
        // Request location update from Sytalin
        Sytalin.refreshPosition( getContext() ).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {

            }
        });
        // Now get last location
        lastLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
        // Runs in the same call as the read, so the views show whatever location was already
        // known.
        updateViews();
    }

    private void  setLastLocation(Location loc){
        lastLocation = loc;
    }

    /**
     * The location is kept in a field through setLastLocation and drawn once the map is ready.
     */
    public static AssistanceChildLocationFragment newInstance(boolean fullScreenThemMode, Location loc) {
        AssistanceChildLocationFragment f = new AssistanceChildLocationFragment();

        if(fullScreenThemMode) {
            f.setStyle(STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }
        f.setLastLocation( loc );
        return f;
    }

    /**
     * Each key is parsed in its own try, so an unreadable showMedical value still lets
     * showAccommodation be checked. For example, data
     * {"showMedical":false,"showAccommodation":true} sets poiAvailable and shows the button.
     * poiAvailable is never reset here, so once true it stays true for this instance.
     */
    private void loadPoiFeatures(){
        SytalinPro.getFeatures(getActivity()).done(new DoneCallback< SytalinPro.Feature []>(){
            @Override
            public void onDone( SytalinPro.Feature[] features) {
                if (features != null && features.length > 0) {
                    for (SytalinPro.Feature feature : features) {
                        if ((feature.mFeature == SytalinPro.FeatureType.POI) ) {
                            if( (feature.mData!=null) && (feature.mData.length()>0) ) {
                                try {
                                    JSONObject j = new JSONObject(feature.mData);
                                    if(j.has("showMedical") && Boolean.valueOf(j.getBoolean("showMedical"))){
                                        poiAvailable = true;
                                    }
                                } catch (JSONException e) {
                                    Log.e("AssChildLocFrag", "poi showMedical not parseble" + e.getMessage());
                                }
                                try {
                                    JSONObject j = new JSONObject(feature.mData);
                                    if(j.has("showAccommodation") && Boolean.valueOf(j.getBoolean("showAccommodation"))) {
                                        poiAvailable = true;
                                    }
                                } catch (JSONException e) {
                                    Log.e("AssChildLocFrag", "poi showAccommodation not parseble" + e.getMessage());
                                }
                            }
                        }
                    }
                }
                poi_providers_button.setVisibility(poiAvailable?View.VISIBLE:View.GONE);
            }
        }).fail(new FailCallback<Sytalin.Error>(){
            @Override
            public void onFail(Sytalin.Error error) {
                // Any failure to load features keeps the POI button hidden.
                poi_providers_button.setVisibility(View.GONE);
                android.util.Log.e("Sytalin", "getAppFeatures: "+error.getMessage( getActivity() ) );
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assistance_child_location, container, false);
        ButterKnife.bind(this, v);

        // The FAQ, POI and details sections start hidden; the resource check, the feature load and
        // the address runnable reveal them later.
        faq_button.setVisibility(View.GONE);
        poi_providers_button.setVisibility(View.GONE);
        current_location.setVisibility(View.GONE);

        // The map view needs the fragment's lifecycle events forwarded to it, starting here and
        // continuing in onPause, onResume, onDestroy and onLowMemory. getMapAsync later calls
        // onMapReady.
        mapView.onCreate( savedInstanceState );
        mapView.getMapAsync(this);

        poi_providers_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.open", new JSONObject());
                MoreChildPoiFragment moreChildPoiFragment = new MoreChildPoiFragment().newInstance(true, true);
                moreChildPoiFragment.show(getActivity().getSupportFragmentManager(), "more_child_poi");
            }
        });

        refresh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.refreshlocation.pressed", new JSONObject());
                refresh(false);
            }
        });

        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the share text is built and re-enabled afterwards.
                // Without a location the tap does nothing.
                share_button.setEnabled(false);
                if(lastLocation != null) {
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.sharelocation.pressed", new JSONObject());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.assistance_share_subject) + " " + getResources().getString(R.string.app_name));
                    // The share text is the content string, two line breaks, then a maps query
                    // link on latitude,longitude with the t=k parameter.
                    String url = getResources().getString(R.string.assistance_share_content) + System.getProperty("line.separator") + System.getProperty("line.separator") + "https://maps.google.com/?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + "&t=k";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.assistance_share_subject) + " " + getResources().getString(R.string.app_name)));
                }
                share_button.setEnabled(true);
            }
        });

        // The FAQ button is shown only when the assistance_faq integer resource equals 1.
        if(v.getContext().getResources().getInteger(R.integer.assistance_faq) == 1){
            faq_button.setVisibility(View.VISIBLE);
            faq_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistanceFAQFragment assistanceFAQFragment = new AssistanceFAQFragment().newInstance(true);
                    assistanceFAQFragment.show(getActivity().getSupportFragmentManager(), "assistance_faq");
                }
            });
        }

        // The swipe spinner takes the theme's colorPrimaryDark, resolved from the view's theme.
        TypedValue typedValue = new TypedValue();
        v.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        swipeRefreshLayout.setColorSchemeColors(color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }

        });
        handler = new Handler();
        // With restored state the map would show nothing current, so a refresh is queued for
        // onMapReady.
        if ( savedInstanceState != null ) pendingRefresh = true;
        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        mapView.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calls onDetach so any posted address update is removed before state is saved.
        onDetach();
    }

    /**
     * The detail fields are cleared first. The spinner set here is switched off again by
     * updateViews at the end of the same call chain.
     */
    public void refresh(Boolean showSpinner){
        swipeRefreshLayout.setRefreshing(showSpinner);

        coord_lat_value.setText("");
        coord_long_value.setText("");
        coord_acc_value.setText("");
        coord_last_update_value.setText("");

        requestLocation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(handler != null) {
            // Removes a pending address update so it cannot run against a detached fragment.
            handler.removeCallbacks(updateAddressRunnable);
        }
    }

    /**
     * A null location shows the empty message and hides the details. Otherwise only the empty
     * message is hidden, and the posted runnable shows the details. The camera move is skipped
     * until the map is ready.
     */
    private void updateViews(){

        if(lastLocation ==null){
            current_location.setVisibility(View.GONE);
            empty_response.setVisibility(View.VISIBLE);
        } else {
            empty_response.setVisibility(View.GONE);
        }
        swipeRefreshLayout.setRefreshing(false);
        moveCameraToLocation();
        handler.post(updateAddressRunnable);
    }
}
