/*
 * Builds the travel booking screen, a pager that holds one booking page. onCreateView sets up the
 * views and adapter, then posts mRefresh to a Handler, so loadTravelBooking runs on a later pass
 * of the thread's message loop. loadTravelBooking shows the spinner and fetches the booking
 * asynchronously, and either outcome calls showBookingTab to add the page. The booking id to open
 * is kept in a static field that newInstance writes and that is cleared once a page is built.
 * onDetach removes the posted refresh if it has not run yet.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.TravelBooking;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildTravelBookingsFragment extends RootFragment {

    private PagerAdapter pagerAdapter;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.tabs)
    TabLayout tabLayout;

    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    @BindView(R.id.loading)
    ProgressBar progressBar;

    /**
     * Static, so it is shared by every instance: the value set through newInstance is the one the
     * next built page reads, and null means no booking is pending.
     */
    private static String pendingBookingId;

    private Handler mHandler = null;

    private Runnable mRefresh = new Runnable () {
        @ Override public void run() {
            loadTravelBooking ();
        }
    };

    private void showBookingTab(TravelBooking booking) {
        // Reads pendingBookingId before it is cleared below, so the child page receives the id
        // only once.
        pagerAdapter.addFrag(new MoreChildTravelBookingsChildUpcomingFragment().newInstance(booking, pendingBookingId), getResources().getString(R.string.travelbooking));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        pendingBookingId = null;
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void setPendingBookingId (final String bookingId) {
        pendingBookingId = bookingId;
    }

    private void loadTravelBooking() {
        progressBar.setVisibility(View.VISIBLE);
        Sytalin.getTravelBooking (getActivity ())
                .done (new DoneCallback<TravelBooking> () {
                    @ Override public void onDone (TravelBooking travelBooking) {
                        showBookingTab (travelBooking);
                    }
                })
                .fail (new FailCallback<Sytalin.Error> () {
                    @ Override public void onFail (Sytalin.Error _error) {
                        // On failure the page is still added, with a null booking, so the spinner
                        // does not stay on screen.
                        showBookingTab (null);
                        Log.e ("Sytalin", "getTravelBooking: " + _error.getMessage (getActivity ()));
                    }
                });
    }

    /**
     * Stores bookingId in the shared static field rather than in the fragment's arguments, so it
     * lasts only until the next booking page is built.
     */
    public MoreChildTravelBookingsFragment newInstance(final String bookingId) {
        MoreChildTravelBookingsFragment fragment = new MoreChildTravelBookingsFragment();
        fragment.setPendingBookingId (bookingId);
        return fragment;
    }

    @ Override public void onDetach () {
        super.onDetach ();
        // mHandler is null if the view was never created, since it is only assigned in
        // onCreateView.
        if (mHandler != null) {
            mHandler.removeCallbacks (mRefresh);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more_child_travelbookings, container, false);
        ButterKnife.bind(this, root);
        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        toolbar_top_title.setText(R.string.travelbooking_header);
        tabLayout.setupWithViewPager(viewPager);
        mHandler = new Handler ();
        mHandler.post (mRefresh);
        return root;
    }
}
