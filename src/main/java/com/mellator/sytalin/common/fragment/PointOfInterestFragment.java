/*
 * Shows the details of one point of interest from the Sytalin SDK: name, type, source, distance,
 * address, certificate icons, contact buttons and a map. onCreateView fills the views from the poi
 * field, starts an asynchronous region lookup that appends the address text, and then calls
 * getMapAsync, after which onMapReady draws the markers and moves the camera. The locations and
 * markers lists are shared between view setup and the map code, so locations has to be filled
 * before the map becomes ready. The poi survives recreation as a Gson JSON string saved under the
 * key "poi" and read back in onCreate.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.utils.CustomMapView;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.sytalin.sdk.Location;
import com.sytalin.sdk.PointOfInterest;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a poi, set through newInstance or restored from saved state, before onCreateView runs;
 * with a null poi only the close, terms, disclaimer and map wiring run, and the map shows at most
 * the device location.
 */
public class PointOfInterestFragment extends RootFragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady supplies it, which is why updateCamera, resetMap and addMarkers return
     * at once without it.
     */
    private GoogleMap googleMap;
    private PointOfInterest poi = null;
    /**
     * Set by appendAddress when either address line is non-empty; together with hasCity it lets
     * the directions button fall back to the address text when the poi has no coordinates.
     */
    private Boolean hasStreetAddress = false;
    private Boolean hasCity = false;
    /**
     * Set by showCertificateIcons; when this is true and hasCertificateIcon stays false, the
     * centred single COVID icon replaces the row icon.
     */
    private Boolean showCovidIcon = false;
    private Boolean hasCertificateIcon = false;
    /**
     * Filled from poi.getLocation() in onCreateView and read by addMarkers; cleared each time the
     * view is built so a recreated view does not add the same location twice.
     */
    private final List<Location> locations = new ArrayList<>();
    /**
     * Last known device location, read in onCreateView for the distance text and read again in
     * onMapReady; it is drawn as an azure marker but never added to markers.
     */
    private android.location.Location currentLocation = null;
    /**
     * Holds only the poi location markers, so camera fitting ignores the device marker whenever at
     * least one poi marker exists.
     */
    ArrayList<Marker> markers = new ArrayList<>();

    @BindView(R.id.poi_name_title)
    TextView poi_name_title;

    @BindView(R.id.poi_icon_type)
    ImageView poi_icon_type;

    @BindView(R.id.location_icon)
    ImageView location_icon;

    @BindView(R.id.covid_icon)
    ImageView covid_icon;

    @BindView(R.id.covid_icon_single)
    ImageView covid_icon_single;

    @BindView(R.id.certificate_icon)
    ImageView certificate_icon;

    @BindView(R.id.poi_type)
    TextView poi_type;

    @BindView(R.id.source)
    TextView source;

    @BindView(R.id.distance)
    TextView distance;

    @BindView(R.id.poi_address)
    TextView poi_address;

    @BindView(R.id.poi_disclamer)
    TextView poi_disclamer;

    @BindView(R.id.poi_disclamer_section)
    LinearLayout poi_disclamer_section;

    @BindView(R.id.phone_button)
    Button phone_button;

    @BindView(R.id.directions_button)
    Button directions_button;

    @BindView(R.id.website_button)
    Button website_button;

    @BindView(R.id.email_button)
    Button email_button;

    @BindView(R.id.map)
    CustomMapView mapView;

    @BindView(R.id.terms)
    TextView terms;

    @BindView(R.id.close)
    ImageView close;

    @BindView(R.id.close_section)
    RelativeLayout close_section;

    /**
     * Zoom used when only the device location is known; a single poi marker uses the fixed zoom 10
     * instead.
     */
    private final float defaultZoom = 2;

    /**
     * Redraws all markers, then picks a camera: with no poi markers but a known device location it
     * centres on the device at zoom 2; with one marker it centres on that marker at zoom 10; with
     * two or more it fits a bounds box padded by R.integer.map_padding; with neither markers nor a
     * location the camera is left where it is. For example, one location at 48.1, 11.6 gives
     * newLatLngZoom(48.1, 11.6, 10).
     */
    private void updateCamera() {
        if(googleMap == null) {
            return;
        }

        // Must run first, because the marker count checked below is rebuilt inside resetMap.
        resetMap();

        CameraUpdate cameraBoundsUpdate = null;
        if (this.markers.size() == 0 && this.currentLocation != null) {
            cameraBoundsUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()), defaultZoom);
            if (cameraBoundsUpdate == null) {
                return;
            }
        } else if (this.markers.size() > 0) {
            if (this.markers.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : this.markers) {
                    builder.include(marker.getPosition());
                }
                // Returns here because moveCameraToBounds may defer the move until the map view
                // has a height.
                moveCameraToBounds(builder.build(), this.getResources().getInteger(R.integer.map_padding));
                return;
            } else {
                // With exactly one marker, size() - 1 is index 0.
                LatLng latLng = this.markers.get(this.markers.size()-1).getPosition();
                if(latLng != null) {
                    cameraBoundsUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                }

                if (cameraBoundsUpdate == null) {
                    return;
                }
            }
        } else {
            return;
        }

        googleMap.moveCamera(cameraBoundsUpdate);
    }

    /**
     * googleMap.clear() removes every drawn marker, so the list is cleared as well to keep it
     * matching the map before addMarkers refills both.
     */
    private void resetMap() {
        if(googleMap == null) {
            return;
        }

        googleMap.clear();

        markers.clear();

        addMarkers();
    }

    /**
     * Adds one marker per location, each with the poi's map icon, the poi name as title and the
     * type title as snippet; the device marker is added afterwards and deliberately kept out of
     * markers.
     */
    private void addMarkers() {
        if(googleMap == null) {
            return;
        }

        if(this.locations != null) {
            for (Location location : this.locations) {
                LatLng latLng = new LatLng(location.getLocation().getLatitude(), location.getLocation().getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                // anchor(0.5f, 1) places the horizontal centre and bottom edge of the icon on the
                // coordinate, so the pin tip marks the spot.
                markerOptions.position(latLng).icon(BitmapDescriptorFactory.fromResource(Utils.getPointOfInterestTypeMapIcon(this.poi))).anchor(0.5f, 1).title(this.poi.getName()).snippet(getResources().getString(Utils.getPointOfInterestTypeTitle(this.poi.getType())));
                Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);
            }
        }

        if (this.currentLocation != null) {
            LatLng latLng = new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).title(getResources().getString(R.string.map_current_location));
            googleMap.addMarker(markerOptions);
        }
    }

    /**
     * A bounds update without an explicit map size needs the map view to be laid out, so when its
     * height is still 0 the move is deferred to the next global layout pass.
     */
    private void moveCameraToBounds(final LatLngBounds bounds, final int padding) {
        if (mapView.getHeight() > 0) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            if (cameraUpdate != null) {
                googleMap.moveCamera(cameraUpdate);
            }
        } else {
            ViewTreeObserver vto = mapView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    if (cameraUpdate != null) {
                        googleMap.moveCamera(cameraUpdate);
                    }
                    // The listener removes itself after its first pass so later layouts do not
                    // snap the camera back; below API 16 only the older method name exists.
                    ViewTreeObserver vto = mapView.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT < 16) {
                        vto.removeGlobalOnLayoutListener(this);
                    } else {
                        vto.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Called by newInstance on the new fragment before it is shown.
     */
    private void setPoi(PointOfInterest poi) {
        this.poi = poi;
    }

    private void appendAddress(LinkedHashMap<String, String> regions) {
        // Address
        if (poi.getAddressLine1().length() > 0) {
            poi_address.append(poi.getAddressLine1());
            poi_address.append(System.getProperty("line.separator"));
            this.hasStreetAddress = true;
        }
        if (poi.getAddressLine2().length() > 0) {
            poi_address.append(poi.getAddressLine2());
            poi_address.append(System.getProperty("line.separator"));
            this.hasStreetAddress = true;
        }
        if (poi.getZipCode().length() > 0) {
            poi_address.append(poi.getZipCode());
            poi_address.append(System.getProperty("line.separator"));
        }
        if (poi.getCity().length() > 0) {
            poi_address.append(poi.getCity());
            poi_address.append(System.getProperty("line.separator"));
            this.hasCity = true;
        }
        // Among the address parts, only the country value is null-checked before use.
        String countryStr = poi.getCountry();
        if (countryStr != null) {
            if (countryStr.length() > 0) {
                String countryName = null;
                if (regions != null) {
                    countryName = regions.get(countryStr);
                }
                if (countryName == null) {
                    poi_address.append(countryStr);
                } else {
                    poi_address.append(countryName);
                }
            }
        }
    }

    /**
     * Requests region names in the configured language and then appends the address; every
     * outcome, including an empty map or a failure, still calls appendAddress, passing null when
     * no names are available, so the address text appears only once this callback has run.
     */
    private void loadRegions() {
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language").done(new DoneCallback<LinkedHashMap<String, String>>() {
            @Override
            public void onDone(LinkedHashMap<String, String> regions) {
                if(regions != null && regions.size() > 0) {
                    appendAddress(regions);
                } else {
                    appendAddress(null);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                appendAddress(null);
            }
        });
    }

    /**
     * Hides all three icons first, then walks the certificate types. COVID_CLEAN fills the row
     * COVID icon; any other type with a non-zero drawable fills the single certificate_icon, so a
     * later type replaces an earlier one. Each icon shown widens the address text's right padding
     * by one converted major_padding unit so the text keeps clear of the icons; COVID_CLEAN plus
     * one other type gives two units.
     */
    private void showCertificateIcons() {
        this.covid_icon_single.setVisibility(View.GONE);
        this.covid_icon.setVisibility(View.GONE);
        this.certificate_icon.setVisibility(View.GONE);

        if(this.poi.getCertificateTypes() != null) {
            // right padding grows with every icon shown
            int rightPadding = 0;
            for (PointOfInterest.CertType certType : this.poi.getCertificateTypes()) {
                int drawable = Utils.getPointOfCertificateTypeIcon(certType);
                if (certType.equals(PointOfInterest.CertType.COVID_CLEAN)) {
                    this.showCovidIcon = true;
                    // The dimension is truncated to an int before Utils.dpToPx converts it and
                    // adds it to the running padding.
                    float v = getContext().getResources().getDimension(R.dimen.major_padding);
                    int i = (int) v;
                    rightPadding += Utils.dpToPx(getActivity(), i);
                    poi_address.setPadding(0, 0, rightPadding, 0);
                    this.covid_icon.setImageResource(drawable);
                    this.covid_icon.setVisibility(View.VISIBLE);
                    // The icon is disabled while the click is handled and re-enabled on both
                    // paths; an empty URL shows the invalid-input dialog instead of opening
                    // WebViewActivity.
                    this.covid_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            covid_icon.setEnabled(false);
                            String url = Utils.getPointOfCertificateTypeURL(certType);
                            if (url.length() > 0) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The certificate page opens inside WebViewActivity through the
                                // LAUNCH_URL extra.
                                intent.putExtra("LAUNCH_URL", Utils.getPointOfCertificateTypeURL(certType));
                                startActivity(intent);
                                covid_icon.setEnabled(true);
                            } else {
                                covid_icon.setEnabled(true);
                                setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                            }
                        }
                    });

                    // The single variant gets the same image and click behaviour but stays hidden
                    // unless the check after the loop selects it.
                    this.covid_icon_single.setImageResource(drawable);
                    this.covid_icon_single.setVisibility(View.GONE);
                    this.covid_icon_single.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            covid_icon_single.setEnabled(false);
                            String url = Utils.getPointOfCertificateTypeURL(certType);
                            if (url.length() > 0) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("LAUNCH_URL", Utils.getPointOfCertificateTypeURL(certType));
                                startActivity(intent);
                                covid_icon_single.setEnabled(true);
                            } else {
                                covid_icon_single.setEnabled(true);
                                setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                            }
                        }
                    });
                } else {
                    // Types whose drawable is 0 are skipped entirely and add no padding.
                    if (drawable != 0) {
                        this.hasCertificateIcon = true;
                        float v = getContext().getResources().getDimension(R.dimen.major_padding);
                        int i = (int) v;
                        rightPadding += Utils.dpToPx(getActivity(), i);
                        poi_address.setPadding(0, 0, rightPadding, 0);
                        this.certificate_icon.setImageResource(drawable);
                        this.certificate_icon.setVisibility(View.VISIBLE);
                        this.certificate_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                certificate_icon.setEnabled(false);
                                String url = Utils.getPointOfCertificateTypeURL(certType);
                                if (url.length() > 0) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("LAUNCH_URL", Utils.getPointOfCertificateTypeURL(certType));
                                    startActivity(intent);
                                    certificate_icon.setEnabled(true);
                                } else {
                                    certificate_icon.setEnabled(true);
                                    setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                                }
                            }
                        });
                    }
                }
            }

            if (!this.hasCertificateIcon && this.showCovidIcon) {
                // in case we don't have other icons we only show the single one centered related with the text
                this.covid_icon.setVisibility(View.GONE);
                this.covid_icon_single.setVisibility(View.VISIBLE);

                // a single padding unit so the text is aligned
                float v = getContext().getResources().getDimension(R.dimen.major_padding);
                int i = (int) v;
                // Replaces the accumulated padding instead of adding to it, so the text is left
                // with exactly one unit.
                i = Utils.dpToPx(getActivity(), i);
                poi_address.setPadding(0, 0, i, 0);
            }
        }
    }

    /**
     * Prefers coordinates: it builds a geo URI centred on 0,0 whose query is lat,lng followed by
     * the reverse-geocoded address as a label in brackets, bound to the Google Maps package.
     * Without coordinates it needs both address flags and non-empty address text, which then
     * becomes the query. Otherwise the invalid-input dialog is shown and the button is re-enabled.
     */
    public void addListenerDirectionsButton() {
        this.directions_button.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        directions_button.setEnabled(false);
                        Intent intent = null;
                        try {
                            if(poi != null && poi.getLocation() != null) {
                                String addressStr = Utils.getCompleteAddressString(getActivity().getApplicationContext(), poi.getLocation().getLocation().getLatitude(), poi.getLocation().getLocation().getLongitude());
                                // '#' is removed because inside a URI it would start the fragment
                                // and cut the rest of the query off.
                                addressStr = addressStr.replace("#", "");
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + poi.getLocation().getLocation().getLatitude() + "," + poi.getLocation().getLocation().getLongitude() + "(" + addressStr + ")");
                                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                intent.setPackage("com.google.android.apps.maps");
                            } else if(poi != null && hasStreetAddress && hasCity && poi_address.getText().toString().length() > 0) {
                                Log.d("PointOfInterestFrag", "Using fallback address to get directions");
                                // Commas become line breaks so the query matches the separate
                                // address lines that appendAddress writes.
                                String addressStr = poi_address.getText().toString().replace(", ", "\n").replace(",", "\n").replace("#", "");
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + addressStr);
                                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                intent.setPackage("com.google.android.apps.maps");
                            } else {
                                directions_button.setEnabled(true);
                                setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                                return;
                            }

                            // startActivity throws ActivityNotFoundException when no installed app
                            // handles this package-bound intent; the button is re-enabled after
                            // the catch either way.
                            startActivity(intent);
                        } catch (Exception ex) {
                            // failures building or launching the intent are ignored
                        }
                        directions_button.setEnabled(true);
                    }
                }
        );
    }

    /**
     * ACTION_SENDTO with a mailto URI lets only email apps answer; the button is disabled during
     * the click and re-enabled on both paths.
     */
    public void addListenerEmailButton() {
        this.email_button.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        email_button.setEnabled(false);
                        if(poi != null && poi.getEmail().length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + poi.getEmail()));
                            getContext().startActivity(intent);
                            email_button.setEnabled(true);
                        } else {
                            email_button.setEnabled(true);
                            setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                        }
                    }
                }
        );
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed.
     */
    public void addListenerPhoneButton() {
        this.phone_button.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        phone_button.setEnabled(false);
                        if(poi != null && poi.getPhoneNumber().length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + poi.getPhoneNumber()));
                            getContext().startActivity(intent);
                            phone_button.setEnabled(true);
                        } else {
                            phone_button.setEnabled(true);
                            setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                        }
                    }
                }
        );
    }

    /**
     * Opens the site inside WebViewActivity through LAUNCH_URL, the same extra the certificate
     * icons use.
     */
    public void addListenerWebsiteButton() {
        this.website_button.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        website_button.setEnabled(false);
                        if(poi != null && poi.getWebSite().length() > 0) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("LAUNCH_URL", poi.getWebSite());
                            startActivity(intent);
                            website_button.setEnabled(true);
                        } else {
                            website_button.setEnabled(true);
                            setErrorDialog(getResources().getString(R.string.invalid_input_parameter));
                        }
                    }
                }
        );
    }

    //region FragmentStack
    public PointOfInterestFragment newInstance(PointOfInterest poi) {
        // Although called on an existing instance, it builds and returns a separate fragment with
        // the poi set and STYLE_NORMAL plus Theme_CustomTheme applied; the instance it is called
        // on is left unchanged.
        PointOfInterestFragment mInstance = new PointOfInterestFragment();
        mInstance.setPoi(poi);
        int style = STYLE_NORMAL;
        int theme = R.style.Theme_CustomTheme;
        mInstance.setStyle(style, theme);
        return mInstance;
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the poi is rebuilt from the JSON that onSaveInstanceState stored under
        // "poi"; without saved state the poi set by newInstance is kept.
        if (savedInstanceState != null) {
            String jsonMenuContent = savedInstanceState.getString("poi");
            if(jsonMenuContent != null && jsonMenuContent.length() > 0) {
                Gson gson = new Gson();
                this.poi = gson.fromJson(jsonMenuContent, PointOfInterest.class);
            }
        }
    }

    /**
     * Binds the views, fills them from poi, then starts the map and wires close, terms and
     * disclaimer. The poi block sits inside a try that swallows any exception, so a failure part
     * way through leaves the later poi views as the layout defines them, while the map and close
     * wiring below still run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pointofinterest, container, false);
        // Binding must come before any use of the @BindView fields, including the asynchronous
        // appendAddress.
        ButterKnife.bind(this, rootView);

        this.close.setImageResource(R.drawable.icon_close);

        this.terms.setText(R.string.terms_of_service);

        // Cleared because the fragment instance, and with it this final list, outlives a destroyed
        // view.
        if (this.locations != null) {
            if (this.locations.size() > 0) {
                this.locations.clear();
            }
        }

        try {
            if(this.poi != null) {
                JSONObject details = new JSONObject();
                try {
                    details.put("type", this.poi.getType());
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("PointOfInterestFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                // The analytics event carries the poi type; if putting it fails, the event is
                // still sent with an empty details object.
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.detail.open", details);

                this.poi_name_title.setText(this.poi.getName());
                this.poi_type.setText(Utils.getPointOfInterestTypeTitle(this.poi.getType()));
                this.poi_icon_type.setImageResource(Utils.getPointOfInterestTypeIcon(this.poi));
                this.source.setText(this.poi.getSource());

                // A preferred value of exactly 1 appends the translated preferred label after the
                // source text.
                if(this.poi.getPreferred() == 1) {
                    this.source.append(" " + getResources().getString(R.string.poi_preferred));
                }

                // An empty distance string hides both the location icon and the distance text.
                currentLocation = Utils.getLastKnownLocation(rootView.getContext());
                String distanceStr = Utils.parseShortestDistance(rootView.getContext(), currentLocation, this.poi.getLocation());
                if (distanceStr.length() > 0) {
                    this.location_icon.setImageResource(R.drawable.location_icon);
                    this.distance.setText(distanceStr);
                } else {
                    this.location_icon.setVisibility(View.GONE);
                    this.distance.setVisibility(View.GONE);
                }

                // Starts the asynchronous address fill, which appends to poi_address and sets the
                // address flags.
                loadRegions();

                showCertificateIcons();

                // Each contact button is shown and given its listener only for a non-null,
                // non-empty value; otherwise it is hidden.
                String phoneNumber = this.poi.getPhoneNumber();
                if (phoneNumber != null) {
                    if (phoneNumber.length() > 0) {
                        this.phone_button.setText(phoneNumber);
                        this.addListenerPhoneButton();
                        this.phone_button.setVisibility(View.VISIBLE);
                    } else {
                        this.phone_button.setVisibility(View.GONE);
                    }
                } else {
                    this.phone_button.setVisibility(View.GONE);
                }

                String website = this.poi.getWebSite();
                if (website != null) {
                    if (website.length() > 0) {
                        this.website_button.setText(R.string.poi_website);
                        this.addListenerWebsiteButton();
                        this.website_button.setVisibility(View.VISIBLE);
                    } else {
                        this.website_button.setVisibility(View.GONE);
                    }
                } else {
                    this.website_button.setVisibility(View.GONE);
                }

                String email = this.poi.getEmail();
                if (email != null) {
                    if (email.length() > 0) {
                        this.email_button.setText(email);
                        this.addListenerEmailButton();
                        this.email_button.setVisibility(View.VISIBLE);
                    } else {
                        this.email_button.setVisibility(View.GONE);
                    }
                } else {
                    this.email_button.setVisibility(View.GONE);
                }

                if (this.poi.getLocation() != null) {
                    // Arrays.asList wraps the single Location, so locations holds at most one
                    // entry here.
                    this.locations.addAll(Arrays.asList(this.poi.getLocation()));
                }
                // Hidden first, then shown for coordinates or, failing those, for street plus city
                // address text; that fallback reads the flags and text set by appendAddress, so it
                // takes effect only if the region callback has already run by this point.
                this.directions_button.setVisibility(View.GONE);
                if (this.locations.size() > 0) {
                    this.directions_button.setText(R.string.poi_directions);
                    this.addListenerDirectionsButton();
                    this.directions_button.setVisibility(View.VISIBLE);
                } else if (this.hasStreetAddress && this.hasCity) {
                    String addressStr = this.poi_address.getText().toString();
                    if (addressStr != null && addressStr.length() > 0) {
                        this.directions_button.setText(R.string.poi_directions);
                        this.addListenerDirectionsButton();
                        this.directions_button.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Map
        mapView.onCreate(savedInstanceState);
        // Called after locations is filled so onMapReady finds them; mapView.onCreate has to
        // receive the saved state before the map is requested.
        mapView.getMapAsync(this);

        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsOfUseFragment termsOfUseFragment = new TermsOfUseFragment();
                termsOfUseFragment = termsOfUseFragment.newInstance(TermsOfUseFragment.DocumentType.EULA);
                termsOfUseFragment.show(getActivity().getSupportFragmentManager(), "terms");
            }
        });

        // The disclaimer section appears only when the show_poi_disclaimer integer resource equals
        // 1.
        if(getResources().getInteger(R.integer.show_poi_disclaimer) == 1) {
            poi_disclamer.setText(R.string.poi_disclamer);
            poi_disclamer_section.setVisibility(View.VISIBLE);
            poi_disclamer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsOfUseFragment termsOfUseFragment = new TermsOfUseFragment();
                    termsOfUseFragment = termsOfUseFragment.newInstance(TermsOfUseFragment.DocumentType.DISCLAIMER);
                    termsOfUseFragment.show(getActivity().getSupportFragmentManager(), "poi_disclaimer");
                }
            });
        }

        return rootView;
    }

    /**
     * MapView needs the host lifecycle forwarded, so onDestroy, onLowMemory, onPause and onResume
     * each pass the event on after the fragment's own handling.
     */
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

    /**
     * Stores the map, refreshes currentLocation from the application context and redraws;
     * MapsInitializer.initialize readies BitmapDescriptorFactory and CameraUpdateFactory, which
     * addMarkers and updateCamera use.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;

        MapsInitializer.initialize(getActivity());
        currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
        updateCamera();
    }

    /**
     * The home item dismisses the fragment, and the event is still handed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dismiss();
        }
        return super.onOptionsItemSelected(item);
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

    /**
     * Serialises poi with Gson so onCreate can rebuild it after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = new Gson();
        String jsonMenuContent = gson.toJson(poi);
        outState.putString("poi", jsonMenuContent);
    }
}
