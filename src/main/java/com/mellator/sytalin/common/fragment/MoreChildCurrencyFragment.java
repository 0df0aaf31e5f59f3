/*
 * Hosts the currency converter: it picks a starting currency pair and hands it to a single
 * MoreChildCurrencyChildFragment page inside a ViewPager. Start-up is a chain of SDK calls posted
 * from onCreateView: the current region, then that region's basic information to find its first
 * currency, then the full currency list. A failure at the first two steps falls through with a
 * null region, while a failure loading the list shows the error text instead of a page. From the
 * list it picks the source currency (the saved default) and the destination currency (the region's
 * currency), falling back to USD.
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
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.Currency;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildCurrencyFragment extends RootFragment {

    private PagerAdapter pagerAdapter;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    @BindView(R.id.tabLayout)
    TabLayout tabLayout;

    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    /**
     * Created in onCreateView; posting the runnable defers the first SDK call until after the view
     * has been returned.
     */
    private Handler refreshHandler = null;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadCurrentRegion();
        }
    };

    /**
     * A null region code skips the region lookup and loads the list with no region currency. Only
     * the first currency of the first returned region is used.
     */
    private void loadRegionCurrencies(final String regionCode) {
        progressBar.setVisibility(View.VISIBLE);
        List<String> regionCodeList = new ArrayList<>();
        if (null != regionCode) {
            regionCodeList.add(regionCode);
            String[] regionCodes = regionCodeList.toArray(new String[regionCodeList.size()]);
            Sytalin.getRegionInformationForRegions(getActivity(), regionCodes, Sytalin.RegionInformationFlags.BASIC)
                .done(new DoneCallback<RegionInformation[]>() {
                          @Override
                          public void onDone(RegionInformation[] result) {
                              String regionCurrencyId = null;
                              String[] currencies = result[0].getBasicInformation().getCurrencies();
                              if (currencies != null && currencies.length > 0) {
                                  regionCurrencyId = currencies[0];
                              }
                              loadCurrencies(regionCurrencyId);
                          }
                      }
                )
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        loadCurrencies(null);
                    }
                });
        } else {
            loadCurrencies(null);
        }
    }

    /**
     * A single pass over the list that stops early once the saved default, the region currency and
     * USD are all found. The saved preference is read again on each iteration.
     */
    private void loadCurrencies(final String regionCurrencyId) {
        Sytalin.getAvailableCurrencies(getActivity(), "use_configuration_language")
                .done(new DoneCallback<Currency[]>() {
                          @Override
                          public void onDone(Currency[] result) {
                              Currency defaultCurrency = null;
                              Currency regionCurrency = null;
                              Currency usdCurrency = null;
                              for (Currency currency : result) {
                                  if (null != regionCurrencyId && currency.getCurrencyId().equals(regionCurrencyId)) {
                                      regionCurrency = currency;
                                  }
                                  if (currency.getCurrencyId().equals(Utils.getStringFromPref(getActivity(), getString(R.string.default_currency_id_key)))) {
                                      defaultCurrency = currency;
                                  }
                                  if (currency.getCurrencyId().equals("USD")) {
                                      usdCurrency = currency;
                                  }
                                  if (null != defaultCurrency && null != regionCurrency && null != usdCurrency)
                                    break;
                              }

                              // Fallback order for the source side: the saved default, otherwise
                              // the region currency, otherwise USD, with the chosen currency saved
                              // as the new default. With nothing saved and region EUR, both sides
                              // become EUR; with JPY saved and region EUR, the pair is JPY to EUR.
                              // If none of these is found, a side can stay null, and the child
                              // page then shows no data.
                              if (defaultCurrency == null && null != regionCurrency) {
                                  Utils.saveStringToPref(getActivity(), getString(R.string.default_currency_id_key), regionCurrency.getCurrencyId());
                                  defaultCurrency = regionCurrency;
                              }

                              if (defaultCurrency == null && null != usdCurrency) {
                                  Utils.saveStringToPref(getActivity(), getString(R.string.default_currency_id_key), usdCurrency.getCurrencyId());
                                  defaultCurrency = usdCurrency;
                              }

                              if (regionCurrency == null && null != usdCurrency) {
                                  regionCurrency = usdCurrency;
                              }

                              // The default becomes the child's source currency and the region
                              // currency becomes its destination.
                              setSlidingTab(result, defaultCurrency, regionCurrency);
                          }
                      }
                )
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        // Nothing is added to the pager on this path, so the message in no_content
                        // replaces the converter.
                        no_content.setText(Utils.sdkErrorCodeToString(getActivity(), result));
                        no_content.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Log.e("Sytalin", "getCurrencies: " + result.getMessage(getActivity()));
                    }
                });
    }

    private void loadCurrentRegion() {
        Sytalin.getCurrentRegion(getActivity())
                .done(new DoneCallback<String>() {
                          @Override
                          public void onDone(String result) {
                              loadRegionCurrencies(result);
                          }
                      }
                )
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        loadRegionCurrencies(null);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_child_currency, container, false);

        ButterKnife.bind(this, v);

        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        setHasOptionsMenu(true);

        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        toolbar_top_title.setText(R.string.currency_header);

        tabLayout.setupWithViewPager(viewPager);

        refreshHandler = new Handler();
        refreshHandler.post(refreshRunnable);

        return v;
    }

    /**
     * Removes the posted start runnable if it has not run yet, so loading does not begin after
     * detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Adds one page per call; the tabs are hidden because the pager holds a single page. The
     * adapter is attached only after the page is added, so the pager starts with its content.
     */
    public void setSlidingTab(Currency[] currencies, Currency myCurrency, Currency destinationCurrency) {

        MoreChildCurrencyChildFragment tab1 = new MoreChildCurrencyChildFragment().newInstance(currencies, myCurrency, destinationCurrency);

        pagerAdapter.addFrag(tab1, getResources().getString(R.string.currency_header));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
    }
}
