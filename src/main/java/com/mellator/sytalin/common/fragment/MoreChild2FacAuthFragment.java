/*
 * Shows the latest two-factor authentication code with its validity window and lets the user pull
 * to refresh it. onCreateView hides all content and calls loadTwoFactorCode, which asks SytalinPro
 * for the latest code. On success the result is stored in twoFactorCode, and on failure the error
 * is logged; both paths end in displayCode. displayCode shows either the code layouts or the empty
 * message and always stops the refresh spinner. A load started by a swipe through refresh
 * therefore ends with the spinner off.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChild2FacAuthFragment extends RootFragment {

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    @BindView(R.id.two_fac_code_layout)
    LinearLayout two_fac_code_layout;

    @BindView(R.id.two_fac_code_layout2)
    LinearLayout two_fac_code_layout2;

    @BindView(R.id.empty_response)
    TextView empty_response;

    @BindView(R.id.two_fac_code_value)
    TextView two_fac_code_value;

    @BindView(R.id.two_fac_code_valid_from)
    TextView two_fac_code_valid_from;

    @BindView(R.id.two_fac_code_valid_to)
    TextView two_fac_code_valid_to;

    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the last code received; written only by the load success callback and read by
     * displayCode.
     */
    private SytalinPro.TwoFactorCode twoFactorCode = null;

    /**
     * The empty message is shown when the load failed, no code arrived, or the code is null or the
     * literal text "null"; e.g. an mAuthCode of "null" counts as no code. Otherwise the code and
     * its dates are shown.
     */
    private void displayCode(boolean havingAuthToken) {

        if(!havingAuthToken || twoFactorCode == null || twoFactorCode.mAuthCode == null || twoFactorCode.mAuthCode.equals("null")) {
            two_fac_code_layout.setVisibility(View.GONE);
            two_fac_code_layout2.setVisibility(View.GONE);
            empty_response.setVisibility(View.VISIBLE);
        }
        else {
            empty_response.setVisibility(View.GONE);
            two_fac_code_layout.setVisibility(View.VISIBLE);
            two_fac_code_layout2.setVisibility(View.VISIBLE);

            two_fac_code_value.setText(twoFactorCode.mAuthCode);

            // A date line is rewritten only when parsing gives a non-empty string, so a failed
            // parse keeps the earlier text. setText followed by append puts the header and date on
            // one line, separated by a space.
            String valid_from_date = Utils.parseDateAndtime(getActivity().getApplicationContext(), twoFactorCode.mValidFrom);
            if(valid_from_date != null && valid_from_date.length() > 0) {
                two_fac_code_valid_from.setText(getString(R.string.two_factor_code_valid_from_header));
                two_fac_code_valid_from.append(" "+valid_from_date);
            }

            String valid_to_date = Utils.parseDateAndtime(getActivity().getApplicationContext(), twoFactorCode.mValidTo);
            if(valid_to_date != null && valid_to_date.length() > 0) {
                two_fac_code_valid_to.setText(getString(R.string.two_factor_code_valid_to_header));
                two_fac_code_valid_to.append(" "+valid_to_date);
            }
        }
        // Runs on both branches, so the spinner stops after every load.
        swipeRefreshLayout.setRefreshing(false);
    }

    public static MoreChild2FacAuthFragment newInstance() {
        return new MoreChild2FacAuthFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    private void loadTwoFactorCode() {
        SytalinPro.getLatest2FactorAuthentication(getActivity())
                .done(new DoneCallback<SytalinPro.TwoFactorCode>() {
                    @Override
                    public void onDone(SytalinPro.TwoFactorCode twoFactorCode) {
                        // Stores the result on the fragment before displayCode reads it.
                        MoreChild2FacAuthFragment.this.twoFactorCode = twoFactorCode;
                        displayCode(true);
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error sytalinError) {
                        Log.e("Sytalin", "getLatest2FactorAuthentication: " + sytalinError.getMessage(getActivity()));
                        displayCode(false);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_child_2fac, container, false);
        ButterKnife.bind(this, rootView);

        toolbar_top_title.setText(R.string.two_factor_code_title);

        // Refresh colors
        TypedValue typedValue = new TypedValue();
        // Resolves colorPrimaryDark from the current theme, following references because
        // resolveRefs is true, so typedValue.data holds the color itself.
        rootView.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        swipeRefreshLayout.setColorSchemeColors(color);

        // Refresh behaviour
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        // Everything starts hidden until the first load answers, so neither the empty message nor
        // an empty code layout appears beforehand.
        empty_response.setVisibility(View.GONE);
        two_fac_code_layout.setVisibility(View.GONE);
        two_fac_code_layout2.setVisibility(View.GONE);

        loadTwoFactorCode();

        return rootView;
    }

    /**
     * Sets the refresh indicator and reloads the latest two-factor code.
     *
     * @param enabled whether the refresh indicator is shown
     */
    public void refresh(Boolean enabled) {
        // The swipe listener calls this with true; displayCode turns the spinner off again once
        // the load answers.
        swipeRefreshLayout.setRefreshing(enabled);
        loadTwoFactorCode();
    }
}
