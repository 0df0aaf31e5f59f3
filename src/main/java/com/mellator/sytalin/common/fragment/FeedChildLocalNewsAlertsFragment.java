/*
 * Shows local news items for the user's current region as a list. onCreateView builds the adapter
 * over the shared newsItems list, then shows the items passed to newInstance or, after a restore,
 * fetches them again. fetchLocalNews looks up the region first and then requests that region's
 * news, and showLocalNews appends the results and toggles the empty-state text. Tapping an item
 * opens its link in WebViewActivity and records an analytics event.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.adapters.LocalNewsIncidentsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.LocalNews;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Displays list of local news items
 */
public class FeedChildLocalNewsAlertsFragment extends RootFragment {


	@BindView(R.id.recycler_view)
	RecyclerView					recyclerView;
	@BindView(R.id.empty_response_alerts)
	TextView						empty_response_alerts;
	@BindView(R.id.swipe_refresh_layout)
	SwipeRefreshLayout				swipeRefreshLayout;
	@BindView(R.id.local_news_image)
	ImageView local_news_image;
	private LocalNewsIncidentsAdapter	newsAdapter;
	/**
	 * The adapter is given this same list, so adding items here and calling notifyDataSetChanged
	 * updates the view.
	 */
	private List<LocalNews>				newsItems		= new ArrayList<>();
	/**
	 * Set only through newInstance, and shown when the view is first created.
	 */
	private LocalNews[] localNews;
	private Location currentLocation = null;

	/**
	 * Two-step fetch: the region must resolve to a non-null value before news is requested. A null
	 * region or a failure at either step shows the empty-state text and stops the spinner.
	 */
	private void fetchLocalNews(Boolean showRefreshAnimation) {

		swipeRefreshLayout.setRefreshing(showRefreshAnimation);

		Sytalin.getCurrentRegion(getActivity()).done(
				new DoneCallback<String>() {
					@Override
					public void onDone(String result) {
						// Drops a region result that arrives after the fragment has left its
						// activity.
						if (getActivity() == null) {
							return;
						}

						if (result != null) {

							Sytalin.getLocalNews(getActivity(), result).done(
									new DoneCallback<LocalNews[]>() {
										@Override
										public void onDone(LocalNews[] result) {
											showLocalNews(result);
										}
									}
							).fail(new FailCallback<Sytalin.Error>() {
								@Override
								public void onFail(Sytalin.Error result) {
									empty_response_alerts.setVisibility(View.VISIBLE);
									swipeRefreshLayout.setRefreshing(false);
								}
							});

						} else {
							empty_response_alerts.setVisibility(View.VISIBLE);
							swipeRefreshLayout.setRefreshing(false);
						}
					}
				}
		).fail(new FailCallback<Sytalin.Error>() {
			@Override
			public void onFail(Sytalin.Error result) {
				empty_response_alerts.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setRefreshing(false);
			}
		});

	}

	private void setLocalNews(LocalNews[] localNews) {
		this.localNews = localNews;
	}

	/**
	 * Returns early when detached; otherwise it appends the items to the list, so callers clear
	 * newsItems first.
	 */
	private void showLocalNews(LocalNews[] localNews) {
		if (getActivity() == null) {
			return;
		}
		this.currentLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
		newsAdapter.setCurrentLocation(this.currentLocation);

		if (localNews != null) {
			for (int i=0; i<localNews.length; i++) {
				this.newsItems.add(localNews[i]);
			}
		}

		if (this.newsItems.size() < 1) {
			empty_response_alerts.setVisibility(View.VISIBLE);
		} else {
			empty_response_alerts.setVisibility(View.GONE);
		}

		newsAdapter.notifyDataSetChanged();
		swipeRefreshLayout.setRefreshing(false);
	}

	public static FeedChildLocalNewsAlertsFragment newInstance(LocalNews[] localNews) {
		FeedChildLocalNewsAlertsFragment f = new FeedChildLocalNewsAlertsFragment();
		f.setLocalNews(localNews);
		return f;
	}



	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public @Nullable
	View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_child_localnews, container, false);
		ButterKnife.bind(this, view);

		// The instance can outlive its view, and showLocalNews appends, so old items are removed
		// here.
		if (newsItems.size() > 0) {
			newsItems.clear();
		}

		Context context = view.getContext();

		// Applies the configured grayscale treatment to the header image.
		Utils.toGrayScaleByConfig(context, this.local_news_image);

		newsAdapter = new LocalNewsIncidentsAdapter(context, newsItems);

		RecyclerView.LayoutManager recyceLayoutManger = new LinearLayoutManager(getActivity().getApplicationContext());
		recyclerView.setLayoutManager(recyceLayoutManger);
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(newsAdapter);

		newsAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void setOnItemClick(View view, int position) {
				LocalNews localNews = newsAdapter.getItem(position);
				Context context = getActivity().getApplicationContext();

				// The item's link goes to WebViewActivity under the "LAUNCH_URL" extra, and the
				// open is logged with an empty JSON payload.
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("LAUNCH_URL", localNews.getLink().toString());
				Sytalin.addAnalytics(context, "alert.localnews.detail.open", new JSONObject());
				startActivity(intent);
			}
		});

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
		int color = typedValue.data;
		swipeRefreshLayout.setColorSchemeColors(color);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh(true);
			}
		});

		// After a restore the news array from newInstance is not available, so the items are
		// fetched again.
		if (savedInstanceState != null) {
			this.refresh(true);
		} else {
			this.showLocalNews(this.localNews);
		}


		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		onDetach();
	}

	/**
	 * Empties and redraws the list before fetching so that the appended results do not duplicate
	 * the old ones.
	 */
	public void refresh(Boolean showRefresh) {

		this.newsItems.clear();
		this.newsAdapter.notifyDataSetChanged();
		this.fetchLocalNews(showRefresh);
	}






}
