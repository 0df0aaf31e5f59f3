/*
 * Reuses the medical provider list with hotels in place of hospitals and clinics, its own
 * stored-distance key with a 250000 default instead of 50000, and no preferred filtering. create
 * returns this class, so the inherited newInstance builds an accommodation fragment.
 */
package com.mellator.sytalin.common.fragment;

import com.mellator.sytalin.common.R;
import com.sytalin.sdk.PointOfInterest;

/** The hotels near the user, within the accommodation filter's own distance. */
public class MoreChildPoiChildPoisAccommodationFragment extends MoreChildPoiChildPoisMedicalFragment {

    @Override
    MoreChildPoiChildPoisMedicalFragment create() {
        return new MoreChildPoiChildPoisAccommodationFragment();
    }

    @Override
    PointOfInterest.PointOfInterestType[] types() {
        return new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOTEL};
    }

    @Override
    int distanceKey() {
        return R.string.poi_accommodation_seekbar_distance_key;
    }

    @Override
    int defaultDistance() {
        return 250000;
    }

    @Override
    boolean onlyPreferred() {
        return false;
    }
}
