/*
 * Builds the support screen, a pager that holds one feedback page. onCreateView binds the views,
 * creates the pager adapter and calls loadSupportEmail. That method shows the spinner, reads the
 * support email synchronously and passes it to loadUserDetails, which requests the user's details
 * asynchronously. On success or failure, showFeedbackTab adds the page and hides the spinner and
 * tab strip. The adapter must exist before the request starts, because the callback adds the page
 * to it.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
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
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildSupportFragment extends RootFragment {

    private PagerAdapter pagerAdapter;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.tabs)
    TabLayout tabLayout;

    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.loading)
    ProgressBar progressBar;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    @ Override public void onDetach () {
        super.onDetach ();
    }

    /**
     * Runs from both request callbacks, so the feedback page appears whether or not the details
     * arrived; userDetails is null after a failure. The tab strip is hidden because the pager only
     * ever holds this one page.
     */
    private void showFeedbackTab(final SytalinPro.UserDetails userDetails, final String email) {
        pagerAdapter.addFrag(new MoreChildSupportChildFeedbackFragment().newInstance(userDetails, email), getResources().getString(R.string.support_header));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void loadUserDetails(final String email) {
        SytalinPro.getUserDetails (getActivity ())
                .done (new DoneCallback<SytalinPro.UserDetails> () {
                    @ Override public void onDone (SytalinPro.UserDetails userDetails) {
                        showFeedbackTab (userDetails, email);
                    }
                })
                .fail (new FailCallback<Sytalin.Error> () {
                    @ Override public void onFail (Sytalin.Error _error) {
                        // Falls back to no details so the form still opens; the error is only
                        // logged.
                        showFeedbackTab (null, email);
                        Log.e ("Sytalin", "getUserDetails: " + _error.getMessage (getActivity ()));
                    }
                });
    }

    private void loadSupportEmail() {
        progressBar.setVisibility(View.VISIBLE);
        final String email = Sytalin.getSupportEmail (getActivity ());
        loadUserDetails (email);
    }

    /**
     * Returns a fresh fragment with no arguments; it neither uses nor changes the instance it is
     * called on.
     */
    public MoreChildSupportFragment newInstance() {
        MoreChildSupportFragment fragment = new MoreChildSupportFragment();
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more_child_support, container, false);
        ButterKnife.bind(this, root);
        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);
        // Created before loadSupportEmail so that showFeedbackTab has an adapter to add the page
        // to.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        toolbar_top_title.setText(R.string.support_header);
        tabLayout.setupWithViewPager(viewPager);
        loadSupportEmail();
        return root;
    }
}
