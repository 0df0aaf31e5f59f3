/*
 * Builds the alert feed screen, a tabbed pager whose pages depend on data fetched by a chain of
 * SDK calls. onCreateView binds the views, wires the filter button and page listener, creates the
 * adapter and posts loadFeaturesTask. From there, loadFeatures, loadIncidentFeed,
 * loadNewsForRegion, loadWorldIncidents and loadAvailableRegions each start the next step from
 * their done callback, passing along what has been gathered so far, until setupPages adds the
 * tabs. Failures of the feature lookup and the region-list lookup only drop that data and
 * continue. The other failures end the chain by showing the error text in no_content and hiding
 * the spinner.
 */
package com.mellator.sytalin.common.fragment;

import android.content.DialogInterface;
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
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.LocalNews;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends RootFragment {
    /**
     * Static, so every instance shares one value. It is set through newInstance, then read and
     * cleared by setupPages, so only the first page setup after a newInstance call passes it to
     * the My Alerts page.
     */
    private static String region;
    private Handler handler = null;
    /**
     * Set only by loadFeatures when the ALERTS feature data carries hideLocalNews true. Once true,
     * loadIncidentFeed skips the region and news lookups and setupPages leaves out the Local News
     * tab. Nothing here sets it back to false.
     */
    private boolean localNewsHidden = false;
    /**
     * Posted from onCreateView rather than called directly, so the fetch chain starts only after
     * the view has been returned. onDetach removes it if it is still waiting in the queue.
     */
    private Runnable loadFeaturesTask = new Runnable() {
        @Override
        public void run() {
            loadFeatures();
        }
    };
    private PagerAdapter pagerAdapter;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.action_filter)
    ImageView action_filter;

    public FeedFragment() {
        // Required empty public constructor
    }

    /**
     * setRegion is called on this instance, but because region is static, the returned fragment
     * sees the same value.
     */
    public FeedFragment newInstance(final String region) {
        FeedFragment fragmentFirst = new FeedFragment();
        setRegion(region);
        return fragmentFirst;
    }

    /**
     * Loads the local news for the current region.
     *
     * @param incidents the user's incidents
     */
    private void loadNewsForRegion(final Incident[] incidents){
        // The region is looked up first because local news is fetched per region. A null region
        // skips the news request and continues with null news, while a failed lookup stops the
        // chain and shows the error.
        Sytalin.getCurrentRegion(getActivity()) // make sure the region is fetched
                .done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String region) {
                        if (region != null) {
                            Sytalin.getLocalNews(getActivity(), region)
                                    .done(new DoneCallback<LocalNews[]>() {
                                        @Override
                                        public void onDone(LocalNews[] news) {
                                            loadWorldIncidents(incidents, news);
                                        }
                                    }).fail(new FailCallback<Sytalin.Error>() {
                                @Override
                                public void onFail(Sytalin.Error result) {
                                    // Shows the SDK error as the screen's message; since no
                                    // further step is started, no tabs are built.
                                    no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                                    no_content.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    Log.e("Sytalin", "getLocalNews: " + result.getMessage(getActivity()));
                                }
                            });
                        } else {
                            loadWorldIncidents(incidents, null);
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getCurrentRegion: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * Loads the world incidents.
     *
     * @param incidents       the user's incidents
     * @param news            the news provided
     */
    private void loadWorldIncidents(final Incident[] incidents, final LocalNews[] news) {
        // When the world feed is not allowed, worldIncidents is passed on as null, which later
        // makes setupPages leave out the Global tab.
        if (Sytalin.isWorldIncidentFeedAllowed(getActivity())) {
            Sytalin.getIncidentWorldFeed(getActivity())
                    .done(new DoneCallback<Incident[]>() {
                        @Override
                        public void onDone(Incident[] worldIncidents) {
                            loadAvailableRegions(incidents, news, worldIncidents);
                        }
                    }).fail(new FailCallback<Sytalin.Error>() {
                @Override
                public void onFail(Sytalin.Error result) {
                    no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                    no_content.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Log.e("Sytalin", "getIncidentWorldFeed: " + result.getMessage(getActivity()));
                }
            });
        } else {
            loadAvailableRegions(incidents, news, null);
        }
    }

    /**
     * Load available regions.
     *
     * @param incidents       the user's incidents
     * @param news            the news provided
     * @param worldIncidents  the world wide incidents
     */
    private void loadAvailableRegions(final Incident[] incidents, final LocalNews[] news, final Incident[] worldIncidents) {
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language")
                .done(new DoneCallback<LinkedHashMap<String, String>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, String> result) {
                        // An empty map is handled like a null or failed result, so the child
                        // fragments get null instead of an empty region list, and a failed lookup
                        // still builds the pages.
                        if (result != null && result.size() > 0) {
                            setupPages(incidents, news, worldIncidents, result);
                        } else {
                            setupPages(incidents, news, worldIncidents, null);
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                setupPages(incidents, news, worldIncidents, null);
            }
        });
    }

    /**
     * Set up the pages after all data was fetched.
     *
     * @param incidents       the user's incidents
     * @param news            the news provided
     * @param worldIncidents  the world wide incidents
     * @param availableRegions the available regions
     */
    private void setupPages(final Incident[] incidents, final LocalNews[] news, final Incident[] worldIncidents, final LinkedHashMap<String, String> availableRegions){
        // My Alerts is always added first, so with both optional tabs present the order is My
        // Alerts, Global, Local News. This code makes the tab strip visible only when a second tab
        // is added.
        pagerAdapter.addFrag(new FeedChildMyAlertsFragment().newInstance(incidents, region, availableRegions), getResources().getString(R.string.feed_my_alerts));

        if (worldIncidents != null) {
            pagerAdapter.addFrag(new FeedChildGlobalAlertsFragment().newInstance(worldIncidents, availableRegions), getResources().getString(R.string.feed_global));
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (!localNewsHidden) {
            // Added even when news is null, which is what arrives when no current region was
            // found.
            pagerAdapter.addFrag(new FeedChildLocalNewsAlertsFragment().newInstance(news), getResources().getString(R.string.feed_localnews));
            tabLayout.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(pagerAdapter);
        // There are at most three pages, so a limit of three keeps every page's fragment alive
        // while swiping between them.
        viewPager.setOffscreenPageLimit(3);

        // reset the region passed via newInstance
        region = null;
        progressBar.setVisibility(View.GONE);
    }

    private void setRegion(String regionName){
        region = regionName;
    }

    private void loadFeatures(){
        // The spinner stays visible through the whole chain until setupPages or one of the error
        // handlers hides it.
        progressBar.setVisibility(View.VISIBLE);

        SytalinPro.getFeatures(getActivity())
                .done(new DoneCallback<SytalinPro.Feature[]>() {
                    @Override
                    public void onDone(SytalinPro.Feature[] features) {
                        if(features != null && features.length > 0) {
                            for (SytalinPro.Feature feature : features) {
                                // Only ALERTS entries with non-empty data are parsed. The data
                                // must be a JSON object with a boolean hideLocalNews; a missing
                                // key or malformed JSON is logged and leaves localNewsHidden
                                // unchanged. Several ALERTS entries can only switch hiding on,
                                // never off.
                                if (feature.mFeature ==
                                        SytalinPro.FeatureType.ALERTS && feature.mData != null && feature.mData.length() > 0){
                                    try {
                                        JSONObject jsonData = new JSONObject(feature.mData);
                                        Boolean hideLocalNews = jsonData.getBoolean("hideLocalNews");
                                        if (hideLocalNews) {
                                            localNewsHidden = true;
                                        }
                                    } catch (JSONException e) {
                                        Log.e("FeedFragment", "hide_local_news not parsable" + e.getMessage());
                                    }
                                }
                            }
                        }

                        loadIncidentFeed();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        // A failed feature lookup does not stop the feed: it loads with whatever
                        // localNewsHidden already holds.
                        loadIncidentFeed();
                        Log.e("Sytalin", "getAppFeatures: " + result.getMessage(getActivity()));
                    }
                });
    }

    private void loadIncidentFeed() {
        // get all incidents for this user

        Sytalin.getIncidentFeed(getActivity())
                .done(new DoneCallback<Incident[]>() {
                    @Override
                    public void onDone(Incident[] incidents) {
                        // With local news hidden, the region and news requests are skipped
                        // entirely and null news goes straight to the world step.
                        if(!localNewsHidden) {
                            loadNewsForRegion(incidents);
                        } else {
                            loadWorldIncidents(incidents, null);
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e("Sytalin", "getIncidentFeed: " + result.getMessage(getActivity()));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        ButterKnife.bind(this, view);

        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);

        action_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedFilterFragment feedFilterFragment = new FeedFilterFragment();
                feedFilterFragment = FeedFilterFragment.newInstance();
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.filter.open", new JSONObject());
                feedFilterFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Pages are identified by comparing their titles with the tab label
                        // strings, so these labels must match the ones used in setupPages. The
                        // Local News page is not refreshed when the filter closes.
                        for (int i = 0; i < pagerAdapter.getCount(); i++) {
                            if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.feed_my_alerts))) {
                                ((FeedChildMyAlertsFragment)pagerAdapter.getItem(i)).refresh(false);
                            } else if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.feed_global))) {
                                ((FeedChildGlobalAlertsFragment)pagerAdapter.getItem(i)).refresh(false);
                            }
                        }
                    }
                });
                feedFilterFragment.show(getActivity().getSupportFragmentManager(), "filter");
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Enables and shows the filter button only on the My Alerts and Global tabs and
                // hides it on Local News and any other page. An analytics event is recorded for
                // each of the three known tabs.
                if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.feed_my_alerts))) {
                    action_filter.setEnabled(true);
                    action_filter.setVisibility(View.VISIBLE);
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.local.open", new JSONObject());
                } else if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.feed_global))) {
                    action_filter.setEnabled(true);
                    action_filter.setVisibility(View.VISIBLE);
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.global.open", new JSONObject());
                } else if (pagerAdapter.getPageTitle(i).equals(getResources().getString(R.string.feed_localnews))) {
                    action_filter.setEnabled(false);
                    action_filter.setVisibility(View.GONE);
                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.localnews.open", new JSONObject());
                } else {
                    action_filter.setEnabled(false);
                    action_filter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Created before the fetch chain is posted, because setupPages adds pages to it. The click
        // and page listeners above only read it later, when their events arrive.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        tabLayout.setupWithViewPager(viewPager);

        handler = new Handler();
        // post defers loadFeatures to a later turn of the main thread's message loop, after
        // onCreateView has returned the bound view.
        handler.post(loadFeaturesTask);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            // Drops the pending start if loadFeaturesTask has not run yet.
            handler.removeCallbacks(loadFeaturesTask);
        }
    }
}
