/*
 * Bottom-sheet menu that shows feature buttons on swipeable pages with a circle indicator. On view
 * creation, loadFeatures asks the SDK which features are enabled. A non-empty answer is spread
 * over up to four pages of six, with terms of service put first if the answer lacks it; an empty
 * answer or a failure falls back to buildPages, a fixed two-page layout. Both paths feed
 * addFeatureTab, which turns each feature type into a map entry, a label and an icon, and each
 * page becomes a MoreChildFragment that is given this fragment so it can call closeParent.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends BottomSheetDialogFragment {

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.pager_titles)
    CirclePageIndicator indicator;

    private PagerAdapter pagerAdapter;

    @BindView(R.id.loading)
    ProgressBar progressBar;

    @BindView(R.id.close)
    ImageView close;

    /**
     * Fallback layout used when the server gives no features: six fixed buttons on page one and
     * the rest on page two, with two-factor setup only for admins. The order of the calls below is
     * the order of the buttons.
     */
    private void buildPages(final Context context) {
        // A new adapter replaces any earlier one, so pages are never added twice to the same
        // adapter.
        pagerAdapter = new PagerAdapter (getChildFragmentManager ());

        final String pageTitle1 = getResources ().getString (R.string.empty_string);
        final String pageTitle2 = getResources ().getString (R.string.empty_string);
        LinkedHashMap<SytalinPro.FeatureType, String> fMap1 = new LinkedHashMap<> ();
        ArrayList<String> fLabs1 = new ArrayList<> ();
        ArrayList<Integer> fIcns1 = new ArrayList<> ();
        LinkedHashMap<SytalinPro.FeatureType, String> fMap2 = new LinkedHashMap<> ();
        ArrayList<String> fLabs2 = new ArrayList<> ();
        ArrayList<Integer> fIcns2 = new ArrayList<> ();

        // Keep order when adding features locally
        addFeatureTab (context, SytalinPro.FeatureType.TERMS, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.PROFILE, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.SETTINGS, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.CURRENCY, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.TRAVELBOOKING, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.MEDICAL, "", fMap1, fLabs1, fIcns1);
        addFeatureTab (context, SytalinPro.FeatureType.SUPPORT, "", fMap2, fLabs2, fIcns2);
        addFeatureTab (context, SytalinPro.FeatureType.METHODOLOGY, "", fMap2, fLabs2, fIcns2);
        addFeatureTab (context, SytalinPro.FeatureType.ALERTS, "", fMap2, fLabs2, fIcns2);
        addFeatureTab (context, SytalinPro.FeatureType.CHATS, "", fMap2, fLabs2, fIcns2);
        addFeatureTab (context, SytalinPro.FeatureType.LOGOUT, "", fMap2, fLabs2, fIcns2);
        // Checked here and again inside addFeatureTab, so a non-admin gets no two-factor button on
        // either path.
        if (Sytalin.isAdmin (context)) {
            addFeatureTab (context, SytalinPro.FeatureType.TWOFAC, "", fMap2, fLabs2, fIcns2);
        }

        // MoreChildFragment takes arrays; index i in labs and icns describes the same button,
        // because addFeatureTab always appends a label and an icon together or neither.
        final String[] labs1 = fLabs1.toArray(new String[fLabs1.size()]);
        final Integer[] icns1 = fIcns1.toArray(new Integer[fIcns1.size()]);
        final String[] labs2 = fLabs2.toArray(new String[fLabs2.size()]);
        final Integer[] icns2 = fIcns2.toArray(new Integer[fIcns2.size()]);

        // A page is only added when it has at least one button, so an empty list never produces a
        // blank page.
        if (labs1.length > 0) {
            pagerAdapter.addFrag (new MoreChildFragment ().newInstance (this, pageTitle1, fMap1, labs1, icns1), pageTitle1);
        }
        if (labs2.length > 0) {
            pagerAdapter.addFrag (new MoreChildFragment ().newInstance (this, pageTitle2, fMap2, labs2, icns2), pageTitle2);
        } else {
            // With only one page, swiping has nothing to show, so the dot indicator is hidden.
            indicator.setVisibility (View.GONE);
        }

        viewPager.setAdapter (pagerAdapter);
        // The indicator is attached after the adapter is set, so it reads the final page count.
        indicator.setViewPager (viewPager);
    }


    /**
     * Appends one button for feature to the given page's collections: the map records the
     * feature's server data by type, and the lists get a label and an icon drawable. Types without
     * a case, such as UNKNOWN, add nothing. A repeated type overwrites its map entry while the
     * lists still grow, so the map can end up with fewer entries than the lists.
     */
    private void addFeatureTab (final Context context, final SytalinPro.FeatureType feature, String data, LinkedHashMap<SytalinPro.FeatureType, String> fMap, ArrayList<String> fLabs, ArrayList<Integer> fIcns) {
        switch (feature) {
            case PROFILE:
                // PAGE: 1
                fMap.put(feature, data);
                fLabs.add (getResources ().getString (R.string.more_profile));
                fIcns.add (R.drawable.more_profile_circle);
                // Stores the profile option under the profile option key either way; the value is
                // data when it is non-empty, otherwise an empty string, so a feature without data
                // clears any stored option.
                Utils.saveStringToPref(context, (data != null && data.length() > 0) ? context.getString(R.string.feature_profile_option_key) : context.getString(R.string.feature_profile_option_key), (data != null && data.length() > 0) ? data : "");
                break;
            case SETTINGS:
                // PAGE: 1
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_settings));
                fIcns.add (R.drawable.more_settings_circle);
                break;
            case CURRENCY:
                // PAGE: 1
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_currency));
                fIcns.add (R.drawable.more_currency_circle);
                break;
            case TRAVELBOOKING:
                // PAGE: 1
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_travelbooking));
                fIcns.add (R.drawable.more_travelbooking_circle);
                break;
            case MEDICAL:
                // PAGE: 1
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_medical));
                fIcns.add (R.drawable.more_medical_circle);
                break;
            // No fixed page is given for this type; it only appears when the server lists it,
            // placed by the six-per-page count in loadFeatures.
            case ELEARNING:
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_elearning));
                fIcns.add (R.drawable.more_elearning_circle);
                break;
            case SUPPORT:
                // PAGE: 2
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_support));
                fIcns.add (R.drawable.more_support_circle);
                break;
            case METHODOLOGY:
                // PAGE: 2
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_methodology));
                fIcns.add (R.drawable.more_methodology_circle);
                break;
            case ALERTS:
                // PAGE: 2
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_alerts));
                fIcns.add (R.drawable.more_alerts_circle);
                break;
            case CHATS:
                // PAGE: 2
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.latest_messages));
                fIcns.add (R.drawable.more_chats_circle);
                break;
            case TERMS:
                // PAGE: 1
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.terms_of_service));
                fIcns.add (R.drawable.more_terms_circle);
                break;
            case POI:
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.title_providers));
                fIcns.add (R.drawable.more_lookuptool_circle);
                break;
            // Link buttons take their label from the JSON in data: for example
            // {"description":"Portal"} gives the label "Portal", JSON without that field gives "",
            // and text that is not JSON gives "" and logs the parse error. The icon is added
            // first, but each branch below adds exactly one label, so the two lists stay the same
            // length.
            case LINK1:
            case LINK2:
            case LINK3:
            case LINK4:
            case LINK5:
                fMap.put(feature, data);
                fIcns.add(R.drawable.more_link_circle);
                if (data != null && data.length() > 0) {
                    try {
                        final JSONObject jo = new JSONObject (data);
                        final String description = jo.has ("description") ? jo.getString ("description") : "";
                        fLabs.add (description);
                    } catch (JSONException e) {
                        fLabs.add ("");
                        Log.e ("MoreFragment", "Link featureOption missing vital description " + e.getMessage ());
                    }
                } else {
                    fLabs.add ("");
                }
                break;
            case LOGOUT:
                // PAGE: 2
                fMap.put (feature, data);
                fLabs.add (getResources ().getString (R.string.more_logout));
                fIcns.add (R.drawable.more_logout_circle);
                break;
            // For a non-admin nothing is added to any of the three collections, yet in
            // loadFeatures the feature still counts toward its page's six slots.
            case TWOFAC:
                // PAGE: 2
                if (Sytalin.isAdmin (context)) {
                    fMap.put(feature, data);
                    fLabs.add (getResources ().getString (R.string.more_2fac));
                    fIcns.add (R.drawable.more_2fac_circle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the feature list and builds the pages from it. The callbacks use this fragment's
     * resources, views and child fragment manager, so they act on the views bound in onCreateView.
     */
    private void loadFeatures (final MoreFragment moreFragment, final Context context) {
        progressBar.setVisibility(View.VISIBLE);
        SytalinPro.getFeatures (context)
                .done (new DoneCallback<SytalinPro.Feature[]> () {
                    @ Override public void onDone (SytalinPro.Feature[] features) {
                        // Hidden as soon as a result arrives, which also covers the fallback
                        // branch below.
                        progressBar.setVisibility (View.GONE);
                        if (features != null && features.length > 0) {

                            // A new adapter for this result, replacing the one from any earlier
                            // build.
                            pagerAdapter = new PagerAdapter (getChildFragmentManager ());

                            final String pageTitle1 = getResources ().getString (R.string.empty_string);
                            final String pageTitle2 = getResources ().getString (R.string.empty_string);
                            final String pageTitle3 = getResources ().getString (R.string.empty_string);
                            final String pageTitle4 = getResources ().getString (R.string.empty_string);
                            LinkedHashMap<SytalinPro.FeatureType, String> fMap1 = new LinkedHashMap<> ();
                            ArrayList<String> fLabs1 = new ArrayList<> ();
                            ArrayList<Integer> fIcns1 = new ArrayList<> ();
                            LinkedHashMap<SytalinPro.FeatureType, String> fMap2 = new LinkedHashMap<> ();
                            ArrayList<String> fLabs2 = new ArrayList<> ();
                            ArrayList<Integer> fIcns2 = new ArrayList<> ();
                            LinkedHashMap<SytalinPro.FeatureType, String> fMap3 = new LinkedHashMap<> ();
                            ArrayList<String> fLabs3 = new ArrayList<> ();
                            ArrayList<Integer> fIcns3 = new ArrayList<> ();
                            LinkedHashMap<SytalinPro.FeatureType, String> fMap4 = new LinkedHashMap<> ();
                            ArrayList<String> fLabs4 = new ArrayList<> ();
                            ArrayList<Integer> fIcns4 = new ArrayList<> ();

                            // c counts features placed so far and p is the current page number (1
                            // to 4). p starts at 0 and is raised to 1 by the first placement or by
                            // the terms prepend.
                            int c = 0;
                            int p = 0;
                            boolean tos = true;

                            // Add terms of service first if the response lacks it
                            for (SytalinPro.Feature f : features) {
                                if (f.mFeature == SytalinPro.FeatureType.TERMS) {
                                    tos = false;
                                }
                            }
                            // When terms is prepended it takes page one's first slot: c and p both
                            // become 1, so p only moves to 2 when c reaches 6. Page one then holds
                            // terms plus five server features, still six in all.
                            if (tos) {
                                addFeatureTab (context, SytalinPro.FeatureType.TERMS, "", fMap1, fLabs1, fIcns1);
                                c++;
                                p++;
                            }

                            // Add features from response
                            for (SytalinPro.Feature f: features) {
                                // UNKNOWN and RESOURCES are skipped without counting. Any other
                                // type counts toward c even if addFeatureTab adds no button for
                                // it, so a page can show fewer than six.
                                if (f.mFeature != SytalinPro.FeatureType.UNKNOWN && f.mFeature != SytalinPro.FeatureType.RESOURCES) {
                                    // Six features per page
                                    if (c % 6 == 0) p++;
                                    // Only pages 1 to 4 are filled: once c reaches 24, p becomes
                                    // 5, none of these branches match, and later features get no
                                    // button.
                                    if (p == 1) {
                                        addFeatureTab (context, f.mFeature, f.mData, fMap1, fLabs1, fIcns1);
                                    }
                                    if (p == 2) {
                                        addFeatureTab (context, f.mFeature, f.mData, fMap2, fLabs2, fIcns2);
                                    }
                                    if (p == 3) {
                                        addFeatureTab (context, f.mFeature, f.mData, fMap3, fLabs3, fIcns3);
                                    }
                                    if (p == 4) {
                                        addFeatureTab (context, f.mFeature, f.mData, fMap4, fLabs4, fIcns4);
                                    }
                                    c++;
                                }
                            }

                            // Each page's lists are turned into arrays of equal length for
                            // MoreChildFragment.
                            final String[] labs1 = fLabs1.toArray(new String[fLabs1.size()]);
                            final Integer[] icns1 = fIcns1.toArray(new Integer[fIcns1.size()]);
                            final String[] labs2 = fLabs2.toArray(new String[fLabs2.size()]);
                            final Integer[] icns2 = fIcns2.toArray(new Integer[fIcns2.size()]);
                            final String[] labs3 = fLabs3.toArray(new String[fLabs3.size()]);
                            final Integer[] icns3 = fIcns3.toArray(new Integer[fIcns3.size()]);
                            final String[] labs4 = fLabs4.toArray(new String[fLabs4.size()]);
                            final Integer[] icns4 = fIcns4.toArray(new Integer[fIcns4.size()]);

                            // Non-empty pages are added in order, so an empty page is left out and
                            // the later pages move up.
                            if (labs1.length > 0) {
                                pagerAdapter.addFrag (new MoreChildFragment ().newInstance(moreFragment, pageTitle1, fMap1, labs1, icns1), pageTitle1);
                            }
                            if (labs2.length > 0) {
                                pagerAdapter.addFrag (new MoreChildFragment ().newInstance(moreFragment, pageTitle2, fMap2, labs2, icns2), pageTitle2);
                            }
                            if (labs3.length > 0) {
                                pagerAdapter.addFrag (new MoreChildFragment ().newInstance(moreFragment, pageTitle3, fMap3, labs3, icns3), pageTitle3);
                            }
                            if (labs4.length > 0) {
                                pagerAdapter.addFrag (new MoreChildFragment ().newInstance(moreFragment, pageTitle4, fMap4, labs4, icns4), pageTitle4);
                            }
                            // Only page one has buttons, so there is nothing to swipe to and the
                            // indicator is hidden.
                            if (labs2.length == 0 && labs3.length == 0 && labs4.length == 0) {
                                indicator.setVisibility (View.GONE);
                            }

                            viewPager.setAdapter (pagerAdapter);
                            indicator.setViewPager (viewPager);
                        } else {
                            progressBar.setVisibility (View.GONE);
                            buildPages (context);
                        }
                    }
                })
                .fail (new FailCallback<Sytalin.Error> () {
                    // On failure the fixed layout is shown, so the sheet still has buttons; the
                    // error is only logged.
                    @ Override public void onFail (Sytalin.Error _error) {
                        progressBar.setVisibility (View.GONE);
                        buildPages (context);
                        Log.e ("Sytalin", "getAppFeatures: " + _error.getMessage(getActivity ()));
                    }
                });
    }

    /**
     * Public so that the MoreChildFragment pages, which receive this fragment, can dismiss the
     * whole sheet.
     */
    public void closeParent () {
        dismiss ();
    }

    @ Override public void onCreate (@ Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // A sheet recreated from saved state is dismissed at once instead of being shown again, so
        // its pages are only ever built from a fresh load.
        if (savedInstanceState != null) {
            dismiss ();
        }
    }

    @ Nullable
    @ Override public View onCreateView (LayoutInflater inflater, @ Nullable ViewGroup container, @ Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);
        ButterKnife.bind (this, root);
        close.setImageResource (R.drawable.icon_close);
        // The close icon dismisses the sheet directly, the same as closeParent.
        close.setOnClickListener (new View.OnClickListener () {
            @Override public void onClick (View v) {
                MoreFragment.this.dismiss();
            }
        });
        // Started from onCreateView, after ButterKnife.bind, because the callbacks use the bound
        // progress bar, pager and indicator.
        loadFeatures (this, root.getContext ());
        return root;
    }

    @Override public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
    }
}
