package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.ThreatTypesAdapter;
import com.mellator.sytalin.common.adapters.ThreatTypesCustomAdapter;
import com.mellator.sytalin.common.utils.CustomMapView;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.CustomThreatType;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.IncidentFeedback;
import com.sytalin.sdk.Location;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.SourceCreator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own OnMapReadyCallback so that marker drawing waits until a GoogleMap exists;
 * clearMarkers, addMarkers and updateCamera all return early while map is still null.
 */
public class AlertFragment extends RootFragment implements OnMapReadyCallback {

    // views
    @BindView(R.id.close) ImageView close;
    /**
     * The whole section is the tap target that dismisses the dialog; the icon inside it is set in
     * onCreateView.
     */
    @BindView(R.id.close_section) RelativeLayout close_section;

    @BindView(R.id.alert_icon) ImageView alert_icon;
    @BindView(R.id.alert_source_icon) ImageView alert_source_icon;
    @BindView(R.id.alert_date) TextView alert_date;
    @BindView(R.id.alert_headline) TextView alert_headline;
    @BindView(R.id.alert_source) TextView alert_source;
    @BindView(R.id.alert_threatlevel) TextView alert_threatlevel;

    /**
     * The map view receives the fragment's lifecycle calls (onCreate, onResume, onPause,
     * onLowMemory, onDestroy), which are forwarded further down.
     */
    @BindView(R.id.mapview) CustomMapView mapView;
    @BindView(R.id.distance) TextView distance;
    @BindView(R.id.location_icon) ImageView location_icon;
    /**
     * Shown only inside alert_multiple_regions, as one region per line, when the incident has two
     * or more regions.
     */
    @BindView(R.id.alert_regions) TextView alert_regions;
    /**
     * Holds either the multiple-regions heading or the single region's name, depending on how many
     * regions the incident has.
     */
    @BindView(R.id.alert_regions_title) TextView alert_regions_title;

    @BindView(R.id.alert_body) TextView alert_body;
    @BindView(R.id.advice_body) TextView advice_body;
    /**
     * Backed by either the custom threat type adapter or the standard one; which one is decided in
     * onCreateView.
     */
    @BindView(R.id.recyclerview) RecyclerView recyclerView;
    @BindView(R.id.i_am_ok_button) Button i_am_ok_button;
    @BindView(R.id.rating_)
    RatingBar rating;
    @BindView(R.id.rating_button_)
    Button rating_button;

    @BindView(R.id.share_button_)
    Button share_button;

    @BindView(R.id.terms)
    TextView terms;

    @BindView(R.id.alert_multiple_regions)
    LinearLayout alert_multiple_regions;
    /**
     * Hidden by default and made visible only when a non-English default language and machine
     * translation are both configured.
     */
    @BindView(R.id.language_swap)
    RelativeLayout language_swap;
    @BindView(R.id.language_swap_text)
    TextView language_swap_text;

    /**
     * Null until onMapReady runs, so any map drawing before then is skipped.
     */
    private GoogleMap map;
    /**
     * Both adapters wrap the final lists below, so filling those lists and calling
     * notifyDataSetChanged is how content reaches the RecyclerView.
     */
    private ThreatTypesCustomAdapter customThreatTypesAdapter;
    private ThreatTypesAdapter threatTypesAdapter;

    /**
     * Stays null when the fragment is built without newInstance and without saved state;
     * onCreateView then skips all incident content.
     */
    private Incident incident = null;

    /**
     * Filled from the incident in onCreateView and read by addMarkers; these lists outlive the
     * view, so they are cleared before refilling.
     */
    private final List<Location> locations = new ArrayList<Location>();
    private final List<CustomThreatType> customThreatTypes = new ArrayList<CustomThreatType>();
    private final List<Sytalin.ThreatType> threatTypes = new ArrayList<Sytalin.ThreatType>();

    /**
     * Set in onCreateView for the distance text and refreshed in onMapReady before markers are
     * drawn.
     */
    private android.location.Location lastKnownLocation = null;

    // markers
    ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Zoom used when only the user's position is known; much wider than the zoom of 10 used for a
     * single incident marker.
     */
    private final float defaultZoom = 2;

    /**
     * Mirrors the rating bar value; it is truncated to an int when stored in the feedback, so 3.5
     * becomes 3.
     */
    private float userRating = 0;
    /**
     * True selects the incident's native heading, content and advice getters; false selects the
     * default ones.
     */
    private Boolean showTranslation = false;

    /**
     * Wipes everything on the map, including circles and the user's marker, and empties the marker
     * list, then redraws so that markers always matches the current locations before updateCamera
     * counts them.
     */
    private void clearMarkers() {
        if(map == null)
            return;

        map.clear();
        markers.clear();

        // add new markers
        addMarkers();
    }

    /**
     * For each incident location, builds one icon bitmap from the severity drawable and the
     * threat-type image, then adds a marker and a severity-coloured radius circle; the user's
     * position gets a separate plain marker.
     */
    private void addMarkers() {
        if(map == null)
            return;

        if(locations != null) {
            for (Location loc : locations) {
                // prepare marker
                LatLng latLng = new LatLng(loc.getLocation().getLatitude(), loc.getLocation().getLongitude());

                MarkerOptions marker_options = new MarkerOptions();

                // The cast requires the severity icon resource to be a layer list; its threat-type
                // layer is first filled with a placeholder so an icon exists even without a custom
                // threat type image.
                LayerDrawable marker_icon = (LayerDrawable) getResources().getDrawable(Utils.getAlertMapIcon(incident.getSeverity()));
                Drawable dummy_icon = getResources().getDrawable(R.drawable.tt_dummy_map);

                try {
                    // A failure here is only logged, so the marker keeps the layer the resource
                    // defines.
                    marker_icon.setDrawableByLayerId(R.id.threattype_map_icon, dummy_icon);
                } catch (Exception e) {
                    Log.e("AlertFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }

                // overwrite marker threat type icon by custom threat type
                CustomThreatType[] customThreatTypes = incident.getCustomThreatTypes();
                if (customThreatTypes != null && customThreatTypes.length > 0) {
                    // Utils reduces the whole array to one bitmap, or null, in which case the
                    // placeholder layer stays.
                    Bitmap customThreatTypeIcon = Utils.parseCustomThreatTypePrioIcon(customThreatTypes);

                    if (customThreatTypeIcon != null) {
                        try {
                            // Scaled to the placeholder's intrinsic size so the replacement fills
                            // the same slot in the layer list; for example a 96x96 image and a
                            // 48x48 placeholder give a 48x48 layer.
                            Bitmap bitmap_scaled = Bitmap.createScaledBitmap(customThreatTypeIcon, dummy_icon.getIntrinsicWidth(), dummy_icon.getIntrinsicHeight(), true);
                            BitmapDrawable bitmap_drawable = new BitmapDrawable(getResources(), bitmap_scaled);

                            marker_icon.setDrawableByLayerId(R.id.threattype_map_icon, bitmap_drawable);
                        } catch (Exception e) {
                            Log.e("AlertFragment", e.getMessage() + "\n"+ Log.getStackTraceString(e));
                        }
                    }
                }

                // Map markers take bitmaps, not drawables, so the layered drawable is drawn at its
                // intrinsic size onto an ARGB_8888 canvas.
                Bitmap marker_icon_bitmap = Bitmap.createBitmap(marker_icon.getIntrinsicWidth(), marker_icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(marker_icon_bitmap);
                marker_icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                marker_icon.draw(canvas);

                // The anchor puts the coordinate at the horizontal centre and 90% down the icon,
                // so the icon's lower tip sits on the location.
                marker_options.position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(marker_icon_bitmap))
                        .anchor(0.5f, 0.9f)
                        .title(incident.getHeading())
                        .snippet(loc.getDescription());

                // The circle radius comes from the location in metres, as the Maps API expects,
                // with stroke and fill colours chosen by the incident's severity.
                CircleOptions circle_options = new CircleOptions()
                        .center(latLng)
                        .radius(loc.getRadius().floatValue())
                        .strokeColor(getResources().getColor(Utils.getSeverityStrokeColor(incident)))
                        .strokeWidth(3)
                        .fillColor(getResources().getColor(Utils.getSeverityCircleFillColor(incident)));

                // Only incident markers go into the list; circles and the user's marker do not, so
                // the list size equals the number of locations.
                Marker new_marker = map.addMarker(marker_options);
                markers.add(new_marker);
                map.addCircle(circle_options);

            }
        }

        // The user's own position gets a default azure marker and is left out of markers, so it
        // never widens the camera bounds.
        if(lastKnownLocation != null) {
            // prepare marker
            LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            MarkerOptions marker_options = new MarkerOptions();
            marker_options.position(latLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .title(getResources().getString(R.string.map_current_location));

            map.addMarker(marker_options);
        }
    }

    /**
     * A bounds-with-padding camera update needs the map view to have a size; with height 0 the
     * move is deferred to the next global layout, and the listener removes itself so it runs only
     * once.
     */
    private void moveCameraToBounds(final LatLngBounds bounds, final int padding) {
        if(mapView.getHeight() > 0) {
            CameraUpdate camera_update = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            if (camera_update != null) {
                map.moveCamera(camera_update);
            }
        } else {
            ViewTreeObserver vto = mapView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CameraUpdate camera_update = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                    if (camera_update != null) {
                        map.moveCamera(camera_update);
                    }

                    ViewTreeObserver _vto = mapView.getViewTreeObserver();

                    // The older removal method name is used below API 16, where
                    // removeOnGlobalLayoutListener does not exist.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        _vto.removeGlobalOnLayoutListener(this);
                    } else {
                        _vto.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    private void setIncident(Incident incident) {
        this.incident = incident;
    }

    /**
     * The result maps raw region keys to localized names, and any key missing from it falls back
     * to the raw key; for regions ["A","B"] and result {"A":"Alpha"} the list reads "Alpha" then
     * "B" on separate lines. A single region goes into the title, and with no regions the title is
     * left as it is.
     */
    private void displayRegions(LinkedHashMap<String, String> result) {
        String[] incidentRegions = incident.getRegions();
        ArrayList<String> localizedRegions = new ArrayList<>();

        if (incidentRegions != null && incidentRegions.length > 1) {
            alert_regions_title.setText(R.string.multiple_regions);

            if(result != null) {
                for (int i = 0; i < incidentRegions.length; i++) {
                    String localizedRegion = result.get(incidentRegions[i]);
                    if (localizedRegion == null) {
                        localizedRegion = incidentRegions[i];
                    }
                    localizedRegions.add(localizedRegion);
                }

                String[] localizedRegionsArray = new String[localizedRegions.size()];
                localizedRegionsArray = localizedRegions.toArray(localizedRegionsArray);

                // Joining with the platform line separator stacks the regions vertically in one
                // TextView.
                alert_regions.setText(TextUtils.join(System.getProperty("line.separator"), localizedRegionsArray));
            } else {
                alert_regions.setText(TextUtils.join(System.getProperty("line.separator"), incidentRegions));
            }

            alert_multiple_regions.setVisibility(View.VISIBLE);
        } else {
            if (incidentRegions != null && incidentRegions.length == 1) {
                String localizedRegion = null;

                if(result != null)
                    localizedRegion = result.get(incidentRegions[0]);

                if(localizedRegion == null) {
                    // Joining a one-element array yields just that element, so this shows the raw
                    // region key.
                    alert_regions_title.setText(TextUtils.join(System.getProperty("line.separator"), incidentRegions));
                } else {
                    alert_regions_title.setText(localizedRegion);
                }
            }

            alert_multiple_regions.setVisibility(View.GONE);
        }

        // The source creator is filled in here as well, so it appears only once the asynchronous
        // region lookup has answered, whether it succeeded or failed.
        SourceCreator creator = incident.getSourceCreator();

        // An integer resource of 1 hides the source name; an empty name leaves the view's current
        // text in place.
        if (getResources().getInteger(R.integer.hide_alert_source) != 1
                && creator.getName() != null
                && creator.getName().length() > 0) {
            alert_source.setText(creator.getName());
        }

        // Brandable creators get an app drawable chosen by whether the package name contains
        // "gws"; otherwise the creator's own bitmap is used, or the icon is hidden when there is
        // none.
        if (creator.getBrandable()) {
            if(getActivity().getApplicationContext().getPackageName().toLowerCase().contains("gws")) {
                alert_source_icon.setImageResource(R.drawable.source_creator);
            } else {
                alert_source_icon.setImageResource(R.drawable.app_icon);
            }
        } else {
            if (creator.getIcon() != null) {
                alert_source_icon.setImageBitmap(creator.getIcon());
            } else {
                alert_source_icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders headline, body and advice in the chosen language; any exception, such as a null
     * content string failing on replace, is swallowed and leaves the views as they were.
     */
    private void displayContent(boolean showTranslation) {
        try {
            if (incident != null) {
                String headline = null;
                if(showTranslation) {
                    headline = incident.getHeadingNative();
                } else {
                    headline = incident.getHeading();
                }
                // Utils splits the regions off the headline and index 1 holds the title part; a
                // trailing period is added when missing, so "Flooding" becomes "Flooding.".
                String[] headline_parts = Utils.getIncidentRegionsAndTitle(headline, incident.getRegions());
                if (headline_parts[1].endsWith(".")) {
                    alert_headline.setText(headline_parts[1]);
                } else {
                    alert_headline.setText(headline_parts[1] + ".");
                }

                String content = null;
                if(showTranslation) {
                    content = incident.getContentNative();
                } else {
                    content = incident.getContent();
                }
                // Removes <br> tags, and the next line swaps every occurrence of "h1" for "h3",
                // which turns both <h1> and </h1> into smaller h3 headings.
                content = content.replace("<br>","");
                Utils.setHtml(content.replace("h1", "h3"), alert_body);
                // Without LinkMovementMethod, links in the rendered HTML would display but not
                // respond to taps.
                alert_body.setMovementMethod(LinkMovementMethod.getInstance());

                String advice = null;
                if(showTranslation) {
                    advice = incident.getAdviceNative();
                } else {
                    advice = incident.getAdvice();
                }
                advice = advice.replace("<br>","");
                Utils.setHtml(advice.replace("h1", "h3"), advice_body);
                advice_body.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asynchronously fetches localized region names using the literal language argument; an empty
     * result and a failure both reach displayRegions with null, which then shows the raw region
     * keys.
     */
    private void loadRegions() {
        Sytalin
                .getAvailableRegions(getActivity(), "use_configuration_language")
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    public void onDone(LinkedHashMap<String, String> result) {
                        if(result != null && result.size() > 0) {
                            displayRegions(result);
                        } else {
                            displayRegions(null);
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                displayRegions(null);
            }
        });
    }

    /**
     * Redraws all markers first so the count is current, then picks the camera: no incident
     * markers but a known user position centres on the user at defaultZoom; two or more markers
     * fit their bounds with the resource padding; exactly one zooms to 10 on it; with neither, the
     * camera is left alone.
     */
    private void updateCamera() {
        if(map != null) {
            // clear all markers previously added to map
            clearMarkers();

            CameraUpdate camera_update = null;
            if (markers.size() == 0 && lastKnownLocation != null) {
                camera_update = CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), defaultZoom);
                if (camera_update == null) {
                    return;
                }
            } else if(markers.size() > 0) {
                if (markers.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker m : markers) {
                        builder.include(m.getPosition());
                    }

                    moveCameraToBounds(builder.build(), getResources().getInteger(R.integer.map_padding));

                    return;
                } else {
                    // With exactly one marker, size() - 1 is index 0.
                    LatLng latLng = markers.get(markers.size() - 1).getPosition();
                    if (latLng != null) {
                        camera_update = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                    }

                    if (camera_update == null) {
                        return;
                    }
                }
            } else {
                return;
            }

            map.moveCamera(camera_update);
        }
    }

    /**
     * Each tap flips showTranslation, updates the label and re-renders the text; the control is
     * disabled and dimmed for 500 ms so rapid taps cannot queue several toggles.
     */
    public void addListenerLanguageSwap() {
        language_swap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore further clicks for a short while
                language_swap.setEnabled(false);
                language_swap.setClickable(false);
                language_swap.setAlpha(0.2f);
                language_swap.postDelayed(new Runnable() {
                    public void run() {
                        language_swap.setEnabled(true);
                        language_swap.setClickable(true);
                        language_swap.setAlpha(1);
                    }
                }, 500);

                showTranslation = !showTranslation;
                if(showTranslation) {
                    language_swap_text.setText(getString(R.string.language_swap_text_translation));
                } else {
                    language_swap_text.setText(getString(R.string.language_swap_text_original));
                }

                displayContent(showTranslation);
            }
        });
    }

    /**
     * Marks the button as submitted before the feedback is written, so a second tap cannot send
     * again; onCreateView restores the same look when the stored feedback already has I-am-OK set
     * to 1.
     */
    public void addListenerOnImOKButton() {
        i_am_ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    i_am_ok_button.setEnabled(false);
                    i_am_ok_button.setAlpha(0.2f);
                    i_am_ok_button.setText(R.string.i_am_ok_button_submitted);

                    Context context = getActivity().getApplicationContext();

                    IncidentFeedback incident_feedback = incident.getFeedback(context);

                    // The flag is set on the feedback object first, and syncFeedback then hands
                    // the change to the SDK.
                    incident_feedback.setIAmOK(1);

                    // trigger SDK sync
                    incident.syncFeedback(context);

                    // send analytics
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.iok.pressed", new JSONObject());
            }
        });
    }

    /**
     * Registered in onCreateView after rating.setRating restores the stored value, so that restore
     * does not trigger a sync; fromUser is not checked, so any later rating change saves, syncs
     * and shows the dialog.
     */
    public void addListenerOnRatingBar() {

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar RatingBar, float rating, boolean fromUser) {

                userRating=rating;

                Context context = getActivity().getApplicationContext();

                IncidentFeedback incident_feedback = incident.getFeedback(context);

                incident_feedback.setRating((int)userRating);

                // trigger SDK sync
                incident.syncFeedback(context);

                // send analytics
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.alertrated", new JSONObject());

                // An information dialog follows each stored rating change.
                setInfoDialog(getString(R.string.alert_feedback_title),
                        getString(R.string.alert_feedback_message));
            }
        });
    }

    public void addListenerOnRatingButton() {
        rating_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating_button.setEnabled(false);
                rating_button.setEnabled(true);
            }
        });
    }

    /**
     * Disables the button while a permalink is requested, then shares the incident heading and the
     * link on separate lines through a chooser; the button is enabled again on success, on failure
     * and when there is no incident.
     */
    public void addListenerShareButton() {
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    share_button.setEnabled(false);

                    //get permalink to alert
                    if (incident != null) {
                        incident.generatePermalink(getContext()).done(new DoneCallback<URL>() {
                            public void onDone(URL permalink_url) {
                            Log.d("AlertFragment", "Sytalin generatePermalink success: " + permalink_url.toString());

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Subject and chooser title both combine the share subject string with
                            // the app name, separated by a space.
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_alert_subject) + " " + getResources().getString(R.string.app_name));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, (incident.getHeading()) + System.getProperty("line.separator") + permalink_url.toString());
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_alert_subject) + " " + getResources().getString(R.string.app_name)));

                            // send analytics
                            Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.sharealert.pressed", new JSONObject());

                                share_button.setEnabled(true);

                            }
                        }).fail(new FailCallback<Sytalin.Error>() {
                            public void onFail(Sytalin.Error error) {
                                Log.e("AlertFragment", "Sytalin generatePermalink failed: " + error.getMessage(getActivity()));

                                // set dialog
                                share_button.setEnabled(true);
                                setErrorDialog(error.getMessage(getContext()));
                            }
                        });
                    } else {
                        //set dialog
                        share_button.setEnabled(true);
                        setErrorDialog(getResources().getString(R.string.no_link));
                    }
                }
        });
    }

    /**
     * Builds a separate fragment holding the incident and the custom theme; the incident lives
     * only in a field, so onSaveInstanceState is what carries it across recreation.
     */
    public AlertFragment newInstance(Incident incident) {
        AlertFragment instance = new AlertFragment();
        instance.setIncident(incident);
        instance.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);

        return instance;
    }

    /**
     * Restores the incident from the JSON written by onSaveInstanceState; a missing or empty
     * string leaves whatever incident the field already holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if a previous state exists
        if(savedInstanceState != null) {
            String incident_json = savedInstanceState.getString("incident");

            if(incident_json != null && incident_json.length() > 0) {
                incident = new Gson().fromJson(incident_json, Incident.class);
            }
        }
    }

    /**
     * Order matters here: views are bound, lists cleared and refilled from the incident, listeners
     * wired, and only then is the map requested, so addMarkers finds the locations already loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alert, container, false);
        ButterKnife.bind(this, root);

        customThreatTypesAdapter = new ThreatTypesCustomAdapter(customThreatTypes);
        threatTypesAdapter = new ThreatTypesAdapter(threatTypes);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The custom threat type adapter is the default and is swapped for the standard one
        // further down when the incident has no custom types.
        recyclerView.setAdapter(customThreatTypesAdapter);

        close.setImageResource(R.drawable.icon_close);

        terms.setText(R.string.terms_of_service);

        if(showTranslation) {
            language_swap_text.setText(getString(R.string.language_swap_text_translation));
        } else {
            language_swap_text.setText(getString(R.string.language_swap_text_original));
        }
        // Hidden until the translation conditions further down are met, even though the label is
        // already set.
        language_swap.setVisibility(View.GONE);

        // clear properly
        if (customThreatTypes != null && customThreatTypes.size() > 0) {
            customThreatTypes.clear();
        }

        if (threatTypes != null && threatTypes.size() > 0) {
            threatTypes.clear();
        }

        if(locations != null && locations.size() > 0) {
            locations.clear();
        }

        try {
            if(incident != null) {
                // send analytics
                JSONObject data = new JSONObject();
                try {
                    // The incident key is sent with the detail-open analytics event under "rmkey";
                    // if adding it fails the event is still sent with whatever the object holds.
                    data.put("rmkey", incident.getKey());
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("AlertFragment", e.getMessage() + "\n"+ Log.getStackTraceString(e));
                }

                Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.detail.open", data);

                alert_icon.setImageResource(Utils.getAlertIcon(incident));
                alert_threatlevel.setText(Utils.getSeverityTitle(incident.getSeverity()));
                alert_threatlevel.setTextColor(getResources().getColor(Utils.getSeverityStrokeColor(incident)));
                alert_date.setText(Utils.parseDateAndtime(getActivity().getApplicationContext(), incident.getDate()));

                // An empty distance string, for example when no position is known, hides both the
                // location icon and the distance text.
                lastKnownLocation = Utils.getLastKnownLocation(root.getContext());
                // shortest distance between the last known position and the incident locations
                String shortDistance = Utils.parseShortestDistance(root.getContext(), lastKnownLocation, incident.getLocations());
                if(shortDistance.length() > 0) {
                    location_icon.setImageResource(R.drawable.location_icon);
                    distance.setText(shortDistance);
                } else {
                    location_icon.setVisibility(View.GONE);
                    distance.setVisibility(View.GONE);
                }

                // Region names arrive asynchronously, so the regions and source views fill in
                // after the rest of this block.
                loadRegions();

                displayContent(showTranslation);

                customThreatTypes.addAll(Arrays.asList(incident.getCustomThreatTypes()));
                // check if custom threat types are used & available, if so use custom threat types adapter,
                // otherwise use regular threat types adapter
                if (customThreatTypes != null && customThreatTypes.size() == 0) {
                    recyclerView.setAdapter(threatTypesAdapter);
                    threatTypes.addAll(Arrays.asList(incident.getThreatTypes()));
                    threatTypesAdapter.notifyDataSetChanged();
                } else {
                    customThreatTypesAdapter.notifyDataSetChanged();
                }

                locations.addAll(Arrays.asList(incident.getLocations()));

                // handle feedback information
                IncidentFeedback incident_feedback = incident.getFeedback(root.getContext());

                // The stored rating is applied before addListenerOnRatingBar runs, so restoring it
                // does not save feedback again.
                userRating = incident_feedback.getRating();
                rating.setRating(userRating);

                if(incident.getSeverity() == Incident.Severity.LOW) {
                    // low - hide IamOK button
                    i_am_ok_button.setEnabled(false);
                    i_am_ok_button.setVisibility(View.GONE);
                } else {
                    if(incident.getSeverity() == Incident.Severity.MEDIUM) {
                        // medium - set yellow background
                        i_am_ok_button.setBackground(getResources().getDrawable(R.drawable.i_am_ok_button_yellow));
                    }

                    if(incident_feedback.getIAmOk() == 1) {
                        // update button if i_am_ok was marked for this alert
                        i_am_ok_button.setEnabled(false);
                        i_am_ok_button.setAlpha(0.2f);
                        i_am_ok_button.setText(R.string.i_am_ok_button_submitted);
                    } else {
                        i_am_ok_button.setEnabled(true);
                    }

                    i_am_ok_button.setVisibility(View.VISIBLE);

                    // initialize button click
                    addListenerOnImOKButton();
                }

                final String translationMethod = Utils.getStringFromPref(getActivity(), getString(R.string.translation_method_key));
                final String defaultLanguage = Utils.getStringFromPref(getActivity(), getString(R.string.default_language_code_key));

                // The language swap appears only for a non-empty default language other than "en"
                // whose stored translation method names ALLOW_MACHINE; valueOf throws for an
                // unknown name, which the surrounding catch absorbs.
                if (defaultLanguage != null && defaultLanguage.length() > 0 && !defaultLanguage.equals("en") &&
                        translationMethod.length() > 0 && Configuration.TranslationMethod.valueOf(translationMethod).equals(Configuration.TranslationMethod.ALLOW_MACHINE)) {

                    if(showTranslation) {
                        language_swap_text.setText(getString(R.string.language_swap_text_translation));
                    } else {
                        language_swap_text.setText(getString(R.string.language_swap_text_original));
                    }
                    language_swap.setVisibility(View.VISIBLE);
                    addListenerLanguageSwap();
                }
                addListenerOnRatingBar();
                addListenerOnRatingButton();
                addListenerShareButton();

            }
        } catch (Exception e) { }

        // Runs even when the content block above threw, so the map, close and terms handlers are
        // always set up; MapView.onCreate must come before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the EULA in a second dialog on the activity's fragment manager, using the
                // same instance-method newInstance pattern as this class.
                TermsOfUseFragment termsOfUseFragment = new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.EULA);
                termsOfUseFragment.show(getActivity().getSupportFragmentManager(), "terms");
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Forwarded so the MapView can release its resources with the fragment.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Lets the MapView free its caches when the system reports low memory.
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Initializes the Maps SDK so BitmapDescriptorFactory can create marker icons in
        // addMarkers.
        MapsInitializer.initialize(getActivity());

        // refresh last known location
        lastKnownLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());

        updateCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item dismisses the dialog; the call still falls through to the superclass.
        if(item.getItemId() == android.R.id.home) {
            this.dismiss();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The MapView is paused and resumed with the fragment, as MapView requires.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Gson turns a null incident into the string "null", which fromJson in onCreate reads back
        // as null.
        outState.putString("incident", new Gson().toJson(this.incident));
    }
}
