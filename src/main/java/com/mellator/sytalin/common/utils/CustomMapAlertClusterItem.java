/*
 * Holds the position, radius, incident, title and pin icon of one marker, so the clustering
 * library can place it and the renderer can style it. The values are fixed at construction.
 */
package com.mellator.sytalin.common.utils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.sytalin.sdk.Incident;

/** One location of an incident on the clustered alerts map. */
public class CustomMapAlertClusterItem implements ClusterItem {
    private final LatLng position;
    private final Float radius;
    /**
     * May be null; getSnippet then returns null and the marker has no snippet.
     */
    private final Incident incident;
    private final String title;
    private final BitmapDescriptor icon;

    public CustomMapAlertClusterItem(LatLng position, Float radius, Incident incident, String title, BitmapDescriptor icon) {
        this.position = position;
        this.radius = radius;
        this.incident = incident;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return incident != null ? incident.getHeading() : null;
    }

    public Float getRadius() {
        return radius;
    }

    public Incident getIncident() {
        return incident;
    }

    /**
     * Package-private, for CustomMapAlertClusterRenderer in the same package, which sets it as the
     * marker icon.
     */
    BitmapDescriptor getIcon() {
        return icon;
    }
}
