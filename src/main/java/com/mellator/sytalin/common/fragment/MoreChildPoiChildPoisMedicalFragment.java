/*
 * Holds an array of points of interest handed in by newInstance, filters it into shown by types()
 * and onlyPreferred(), and lists one text row per entry. Subclasses change create, types,
 * distanceKey, defaultDistance and onlyPreferred, and every step here calls those hooks, so a
 * subclass needs no other code. refresh fetches again around the last known location within the
 * stored distance, replaces the array and redraws. The list's click handler indexes shown, so
 * shown must always match the rows on screen.
 */
package com.mellator.sytalin.common.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.PointOfInterest;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The hospitals and doctor's clinics near the user, only the preferred ones when the filter says
 * so. A row opens the provider's details. After the filter changes, refresh fetches them again
 * within the new distance.
 */
public class MoreChildPoiChildPoisMedicalFragment extends RootFragment {

    @BindView(R.id.poi_list)
    ListView poi_list;

    @BindView(R.id.no_content)
    TextView no_content;

    /**
     * Set by newInstance and replaced by a successful refresh; it is only ever filtered, never
     * changed in place.
     */
    private PointOfInterest[] pointsOfInterest;
    private LinkedHashMap<String, String> regions;
    /**
     * Rebuilt by each show, in the same order as the rows, so a click position selects the tapped
     * entry.
     */
    private final List<PointOfInterest> shown = new ArrayList<>();

    /**
     * Called on an existing instance that only serves as a factory: create decides the class, e.g.
     * on an accommodation fragment it returns a new accommodation fragment.
     */
    public MoreChildPoiChildPoisMedicalFragment newInstance(Boolean fromMenu, PointOfInterest[] pointsOfInterest, LinkedHashMap<String, String> regions) {
        MoreChildPoiChildPoisMedicalFragment fragment = create();
        fragment.pointsOfInterest = pointsOfInterest;
        fragment.regions = regions;
        return fragment;
    }

    MoreChildPoiChildPoisMedicalFragment create() {
        return new MoreChildPoiChildPoisMedicalFragment();
    }

    PointOfInterest.PointOfInterestType[] types() {
        return new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOSPITAL, PointOfInterest.PointOfInterestType.DOCTOR_CLINIC};
    }

    int distanceKey() {
        return R.string.poi_seekbar_distance_key;
    }

    int defaultDistance() {
        return 50000;
    }

    boolean onlyPreferred() {
        // Matches by substring, so any stored value containing "PREFERRED" turns the filter on; a
        // missing value means every provider shows.
        String preferred = Utils.getStringFromPref(getActivity().getApplicationContext(), "preferredfilter");
        return preferred != null && preferred.contains("PREFERRED");
    }

    private String describe(PointOfInterest poi) {
        // Uses the localized region name when regions has one, otherwise the raw region
        // description, e.g. "Clinic\n1 Main St, Springfield, " followed by that name.
        String region = regions != null && regions.get(poi.getRegionDescription()) != null ? regions.get(poi.getRegionDescription()) : poi.getRegionDescription();
        return poi.getName() + "\n" + poi.getAddressLine1() + ", " + poi.getCity() + ", " + region;
    }

    private void show() {
        shown.clear();
        // Utils fills shown in place from pointsOfInterest, keeping only the types from types()
        // and, when asked, only preferred ones.
        Utils.getFilteredPointsOfInterest(types(), pointsOfInterest, shown, onlyPreferred());
        List<String> rows = new ArrayList<>();
        for (PointOfInterest poi : shown) {
            rows.add(describe(poi));
        }
        // A new adapter is set on each call, so the rows always match the current contents of
        // shown.
        poi_list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        no_content.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Fetches the points of interest again within the stored distance when asked to. */
    public void refresh(boolean reload) {
        // Does nothing unless a reload is asked for and the fragment is attached, since the steps
        // below need the activity.
        if (!reload || getActivity() == null) {
            return;
        }
        Location location = Utils.getLastKnownLocation(getActivity().getApplicationContext());
        int distance = defaultDistance();
        // A missing or non-numeric stored value keeps the default, e.g. "25000" gives 25000 while
        // an empty value leaves 50000 for the medical list.
        try {
            distance = Integer.parseInt(Utils.getStringFromPref(getActivity().getApplicationContext(), getString(distanceKey())));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        // Without a location nothing is fetched and the current array is shown again.
        if (location == null) {
            show();
            return;
        }
        Sytalin.getPointsOfInterest(getActivity(), types(), location, distance)
                .done(result -> {
                    pointsOfInterest = result;
                    // The array is kept even when the view is gone by the time the reply arrives;
                    // only the redraw is skipped.
                    if (poi_list != null) show();
                })
                .fail(error -> {
                    // On failure the old array stays and is shown again.
                    if (poi_list != null) show();
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi_list, container, false);
        ButterKnife.bind(this, view);
        show();
        // Positions index shown, which show keeps in row order, so the tapped row's provider opens
        // in a PointOfInterestFragment.
        poi_list.setOnItemClickListener((parent, row, position, id) ->
                new PointOfInterestFragment().newInstance(shown.get(position)).show(getActivity().getSupportFragmentManager(), "poi"));
        return view;
    }
}
