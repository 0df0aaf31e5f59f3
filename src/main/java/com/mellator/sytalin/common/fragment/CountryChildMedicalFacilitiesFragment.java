/*
 * Reuses the medical provider list, with create returning this class so the inherited newInstance
 * builds it, and onlyPreferred fixed to false so the stored preferred filter is ignored and every
 * hospital and clinic shows.
 */
package com.mellator.sytalin.common.fragment;

import com.sytalin.sdk.PointOfInterest;

import java.util.LinkedHashMap;

/** The country's medical providers, from its region information, on the country screen. */
public class CountryChildMedicalFacilitiesFragment extends MoreChildPoiChildPoisMedicalFragment {

    /**
     * Calls the inherited three-argument newInstance on this instance with false for fromMenu, so
     * the returned fragment is a new CountryChildMedicalFacilitiesFragment.
     */
    public MoreChildPoiChildPoisMedicalFragment newInstance(PointOfInterest[] pointsOfInterest, LinkedHashMap<String, String> regions) {
        return newInstance(false, pointsOfInterest, regions);
    }

    @Override
    MoreChildPoiChildPoisMedicalFragment create() {
        return new CountryChildMedicalFacilitiesFragment();
    }

    @Override
    boolean onlyPreferred() {
        return false;
    }
}
