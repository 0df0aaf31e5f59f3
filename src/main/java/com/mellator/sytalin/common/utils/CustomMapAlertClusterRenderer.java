/*
 * Extends the clustering library's default renderer. A single item's marker gets the item's icon,
 * title and snippet. When a cluster is drawn, the radius circle of each of its items is removed
 * from the map and from the circles map. That map is the instance the caller passed in, so the
 * caller sees the removals.
 */
package com.mellator.sytalin.common.utils;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.HashMap;

/**
 * Draws each incident location with its severity pin and title. When locations merge into a
 * cluster, the radius circles drawn for them are taken off the map.
 */
public class CustomMapAlertClusterRenderer extends DefaultClusterRenderer<CustomMapAlertClusterItem> {
    /**
     * Keyed by cluster item; an item loses its entry here once it is drawn as part of a cluster.
     */
    private final HashMap<CustomMapAlertClusterItem, Circle> circles;

    public CustomMapAlertClusterRenderer(Activity activity, GoogleMap map, ClusterManager<CustomMapAlertClusterItem> clusterManager,
                                         HashMap<CustomMapAlertClusterItem, Circle> circles) {
        super(activity, map, clusterManager);
        this.circles = circles;
    }

    @Override
    protected void onBeforeClusterItemRendered(CustomMapAlertClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(item.getIcon()).title(item.getTitle()).snippet(item.getSnippet());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<CustomMapAlertClusterItem> cluster, MarkerOptions markerOptions) {
        // The base call keeps the library's default cluster marker.
        super.onBeforeClusterRendered(cluster, markerOptions);
        for (CustomMapAlertClusterItem item : cluster.getItems()) {
            // remove returns null for an item with no circle or one already cleared, so such items
            // are skipped.
            Circle circle = circles.remove(item);
            if (circle != null) {
                circle.remove();
            }
        }
    }
}
