/*
 * Bottom sheet that loads the Sytalin configuration and hosts the privacy page in a ViewPager.
 * onCreateView binds the views and starts loadConfiguration, which shows a progress bar until
 * Sytalin.getConfiguration answers. On success it caches the service flag, precise flag and method
 * name in preferences and builds a single PrivacyPopupChildFragment with the configuration. On
 * failure it builds the same page with a null configuration, so the child falls back to those
 * cached preferences. The child blocks this sheet's cancel and close button while a save runs.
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
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sytalin;
import com.viewpagerindicator.CirclePageIndicator;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PrivacyPopupFragment extends BottomSheetDialogFragment {

    @BindView(R.id.indicator)
    CirclePageIndicator indicator;
    @BindView(R.id.pager)
    ViewPager viewPager;
    /**
     * Package-visible so the child page can disable it during a save.
     */
    @BindView(R.id.close)
    ImageView close;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;



    private PagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child page receives its state through fields, not a Bundle, which a restore would
        // not bring back, so a restored sheet closes instead.
        if (savedInstanceState != null) {
            // Dismiss this fragment when it is restored from a saved state.
            dismiss();
        }
    }

    private void loadConfiguration(PrivacyPopupFragment parentFragment, Context context){
        progressBar.setVisibility(View.VISIBLE);
        // Connectivity is read once, before the request; a false value makes the child show its
        // offline state even if the configuration arrives.
        final Boolean online = Utils.isOnline(getActivity());
        final PrivacyPopupFragment finalParentFragment = parentFragment;
        Sytalin.getConfiguration(context).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration configuration) {

                // These preferences are what the child reads to draw its icon when it is offline
                // or has no configuration.
                Utils.saveBooleanToPref(context, getString(R.string.service_key),
                        configuration.mServiceEnabled);
                // The exact-position flag is true only for PRECISE, the same rule the child uses
                // after a save.
                Utils.saveBooleanToPref(getActivity(),
                        getString(R.string.exact_positioning_key),
                        configuration.mTrackingMethod.equals(Configuration.TrackingMethod.PRECISE));
                Utils.saveStringToPref(getActivity(),
                        getString(R.string.tracking_method_key),
                        configuration.mTrackingMethod.name());

                progressBar.setVisibility(View.GONE);

                pagerAdapter = new PagerAdapter(getChildFragmentManager());

                // The page gets this sheet as its owner so it can lock the sheet while saving.
                pagerAdapter.addFrag(new PrivacyPopupChildFragment().
                        newInstance(finalParentFragment,
                                "",
                                configuration,
                                online), "privacypopupchild1");
                viewPager.setAdapter(pagerAdapter);
                indicator.setViewPager(viewPager);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                progressBar.setVisibility(View.GONE);
                pagerAdapter = new PagerAdapter(getChildFragmentManager());

                // A null configuration makes the child offer all four non-disabled methods and
                // disable its controls.
                pagerAdapter.addFrag(new PrivacyPopupChildFragment().
                        newInstance(finalParentFragment,
                                "",
                                null,
                                online), "privacypopupchild1");
                viewPager.setAdapter(pagerAdapter);
                indicator.setViewPager(viewPager);
                Log.e("Sytalin", "getConfiguration: " + error.getMessage(context));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_popup, container, false);
        ButterKnife.bind(this, view);

        // The indicator stays hidden; the pager holds only one page.
        indicator.setVisibility(View.GONE);
        close.setImageResource(R.drawable.icon_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Started from onCreateView so the bound progress bar and pager exist when the callbacks
        // touch them.
        loadConfiguration(this, view.getContext());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
