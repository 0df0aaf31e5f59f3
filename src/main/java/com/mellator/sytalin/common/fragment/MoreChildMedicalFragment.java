/*
 * Builds a two-tab medical page, with conditions and medications, from data fetched through the
 * Sytalin SDK in a fixed chain. onCreateView posts a task to a Handler. The task shows the
 * progress bar and requests medical conditions; success there requests medications, success there
 * requests available regions, and only then does setupPages add both tab fragments and attach the
 * adapter to the ViewPager. A failure while fetching conditions or medications ends the chain with
 * an error message, while a failure or an empty result from regions still builds the pages.
 * onDetach removes the posted task if it has not run yet.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.MedicalConditionNode;
import com.sytalin.sdk.MedicationNode;
import com.sytalin.sdk.Sytalin;

import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildMedicalFragment extends RootFragment {

    /**
     * Created in onCreateView and filled only by setupPages; its pages are managed by the child
     * fragment manager.
     */
    private PagerAdapter pagerAdapter;
    private Handler handler = null;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.no_content)
    TextView no_content;
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.action_filter)
    ImageView action_filter;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;
    @BindView(R.id.root_toolbar)
    Toolbar mToolbar;

    /**
     * Posted rather than called directly, so loading starts after onCreateView has returned the
     * view.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            startLoading();
        }
    };

    private void loadMedications(final MedicalConditionNode[] conditions) {
        // Second step of the chain; the conditions from the first step are carried through as a
        // captured final parameter.
        Sytalin.getMedications(getActivity()).done(new DoneCallback<MedicationNode[]>() {
            @Override
            public void onDone(MedicationNode[] nodes) {
                // Only the children of the first returned node become the medication tab's list.
                loadRegions(conditions, nodes[0].getChildrenMedicationNodes());

            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // The error text comes from Utils mapping the SDK error, and the progress bar is
                // hidden; no tabs are added on this path.
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));

                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("MoreChildMedicalFrag", "getMedications: " + result.getMessage(getActivity()));
            }
        });
    }

    private void loadRegions(final MedicalConditionNode[] conditions, final MedicationNode[] medications) {
        // Third step; the language argument is the literal string shown, passed as is.
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language").done(new DoneCallback<LinkedHashMap<String, String>>() {
            @Override
            public void onDone(LinkedHashMap<String, String> regions) {
                // A null region map and an empty one are both reduced to null before setupPages.
                if (regions != null && regions.size() > 0) {
                    setupPages(conditions, medications, regions);
                } else {
                    setupPages(conditions, medications, null);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // A region failure does not stop the page: it is built with null regions.
                setupPages(conditions, medications, null);
            }
        });
    }

    private void setupPages(MedicalConditionNode[] conditions, MedicationNode[] medications,
                            LinkedHashMap<String, String> mapRegions) {
        // The order of the addFrag calls sets the tab order: conditions first, medications second.
        pagerAdapter.addFrag(new MoreChildMedicalChildConditionFragment().newInstance(conditions),
                this.getString(R.string.title_conditions));

        pagerAdapter.addFrag(new MoreChildMedicalChildMedicationFragment().newInstance(medications),
                this.getString(R.string.title_medications));

        viewPager.setAdapter(pagerAdapter);
        // A limit of two keeps up to two pages on each side alive, so with two pages both stay
        // attached.
        viewPager.setOffscreenPageLimit(2);

        // Tabs become visible only once pages exist; hiding the progress bar here ends the success
        // path.
        tabLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loadConditions();
    }

    private void loadConditions() {
        Sytalin.getMedicalConditions(getActivity()).done(new DoneCallback<MedicalConditionNode[]>() {
            @Override
            public void onDone(MedicalConditionNode[] nodes) {
                // Only the children of the first returned condition node are passed on to the
                // medications step.
                loadMedications(nodes[0].getChildrenMedicalConditionNodes());
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("MoreChildMedicalFrag", "getMedicalConditions: " + result.getMessage(getActivity()));
            }
        });

    }

    /**
     * An instance method, so a caller needs an existing fragment to create another; nothing is set
     * on the new one.
     */
    public MoreChildMedicalFragment newInstance() {
        return new MoreChildMedicalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_medical, container, false);
        ButterKnife.bind(this, view);
        // The filter action is disabled and hidden on this page.
        action_filter.setEnabled(false);
        action_filter.setVisibility(View.GONE);

        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        toolbar_top_title.setText(R.string.medical_header);

        // Linked before the adapter exists; tab titles appear once setupPages sets the adapter on
        // the ViewPager.
        tabLayout.setupWithViewPager(viewPager);

        handler = new Handler();
        handler.post(loadTask);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the load task only if it is still queued; requests already sent to the SDK are
        // not cancelled here.
        if (handler != null) handler.removeCallbacks(loadTask);
    }
}
