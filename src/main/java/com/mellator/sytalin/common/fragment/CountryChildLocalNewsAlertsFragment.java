/*
 * Shows a list of local news items in a RecyclerView. newInstance keeps the first batch in a
 * field, and onCreateView binds the views, empties newsList, builds an adapter over that same list
 * and shows the stored batch through displayNews. A pull-to-refresh clears the list and calls
 * loadLocalNews, which reads the selected region from preferences and asks Sytalin for news
 * without blocking. A successful result goes back through displayNews; a failure shows the
 * empty-result text and stops the spinner. Tapping an item opens its link in WebViewActivity.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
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

/**
 * Lists local news for the selected region. The first batch comes from newInstance, and a
 * pull-to-refresh fetches a new batch from Sytalin.
 */
public class CountryChildLocalNewsAlertsFragment extends RootFragment {

  /**
   * Created in onCreateView; displayNews and the item click handler both use it, so they must not
   * run before the view exists.
   */
  private LocalNewsIncidentsAdapter adapter;

  @BindView(R.id.recyclerView) RecyclerView recyclerView;
  @BindView(R.id.local_news_image) ImageView local_news_image;
  @BindView(R.id.empty_response_alerts) TextView empty_response_alerts;
  @BindView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;
  /**
   * The adapter holds this same list object, so every change here must be followed by
   * notifyDataSetChanged before the screen reflects it.
   */
  private List<LocalNews> newsList = new ArrayList<>();
  private Location lastLocation = null;
  /**
   * Set only by newInstance and read only in onCreateView, so a recreated view shows this first
   * batch again rather than the last refreshed one.
   */
  private LocalNews[] localNews;

  private void setLocalNews(LocalNews[] localNews) {
    this.localNews = localNews;
  }

  /**
   * Appends to newsList instead of replacing it, so callers clear the list first when they want a
   * fresh set. A null array adds nothing. This method also passes the last known location to the
   * adapter and stops the refresh spinner.
   */
  private void displayNews(LocalNews[] news) {
    lastLocation = Utils.getLastKnownLocation(getActivity().getApplicationContext());
    adapter.setCurrentLocation(lastLocation);

    if (news != null) {
      for (int i = 0 ; i < news.length ; i++)
        newsList.add(news[i]);
    }

    // The check runs after appending, so a null first batch with an empty list shows the
    // empty-result text.
    if (newsList.size() < 1) {
      empty_response_alerts.setVisibility(View.VISIBLE);
    } else {
      empty_response_alerts.setVisibility(View.GONE);
    }
    adapter.notifyDataSetChanged();
    swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * The array is kept in a field rather than in the arguments Bundle.
   */
  public static CountryChildLocalNewsAlertsFragment newInstance(LocalNews[] localNews) {
    CountryChildLocalNewsAlertsFragment fragment = new CountryChildLocalNewsAlertsFragment();
    fragment.setLocalNews(localNews);
    return fragment;
  }

  /**
   * The spinner starts before the region check, and a missing or empty region sends no request.
   */
  private void loadLocalNews() {
    swipeRefreshLayout.setRefreshing(true);
    String region = Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key));

    if (region != null && !region.equals("")) {
      Sytalin.getLocalNews(getActivity(), region)
          .done(new DoneCallback<LocalNews[]>() {
            @Override
            public void onDone(LocalNews[] localNews) {
              displayNews(localNews);
            }
          })
          .fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
              // onRefresh has already cleared the list, so a failed fetch leaves it empty and
              // shows the empty-result text.
              empty_response_alerts.setVisibility(View.VISIBLE);
              swipeRefreshLayout.setRefreshing(false);
            }
          });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_common_child_localnews, container, false);
    ButterKnife.bind(this, view);

    // newsList outlives the view, so without this clear a recreated view would append the stored
    // batch again and show every item twice.
    if (newsList.size() > 0) {
      newsList.clear();
    }

    Utils.toGrayScaleByConfig(view.getContext(), local_news_image);
    adapter = new LocalNewsIncidentsAdapter(view.getContext(), newsList);

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setItemAnimator(null);
    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void setOnItemClick(View view, int position) {
        // The tapped position is mapped to its item through the adapter, and the string form of
        // its link is passed as the "LAUNCH_URL" extra.
        LocalNews news = adapter.getItem(position);
        Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LAUNCH_URL", news.getLink().toString());
        startActivity(intent);
      }
    });

    TypedValue typedValue = new TypedValue();
    Context context = view.getContext();
    Resources.Theme theme = context.getTheme();
    // resolveRefs is true, so typedValue.data holds the final colour value and not a reference to
    // another resource.
    theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
    @ColorInt int color = typedValue.data;
    swipeRefreshLayout.setColorSchemeColors(color);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Clearing first makes the fetched batch replace the old items, because displayNews only
        // appends.
        newsList.clear();
        adapter.notifyDataSetChanged();
        loadLocalNews();
      }
    });
    // This runs last, after the adapter and the refresh listener are set up.
    displayNews(localNews);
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

}
