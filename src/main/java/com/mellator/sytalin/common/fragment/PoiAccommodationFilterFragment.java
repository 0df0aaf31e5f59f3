/*
 * Lets the user pick an accommodation search radius on a seek bar and keeps it in a preference
 * read and written through Utils. onCreateView binds the views, sets the bar's range and end
 * labels, and waits for the first layout before restoring the saved radius, or a default of
 * 250000. Every progress change goes through distanceChangeListener, which clamps the value to at
 * least 1000, saves it, and moves the floating current-value label. Only drags by the user send an
 * analytics event. The apply button just dismisses the fragment, because the radius has already
 * been saved.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiAccommodationFilterFragment extends RootFragment {

    /*
     * Constants.
     */
    public final static float MAX_VALUE = 500000f;


    /*
     * Distance seekbar listener.
     */
    private SeekBar.OnSeekBarChangeListener distanceChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Values below 1000 are raised to 1000 for saving, the label and analytics, even
            // though the bar itself can sit lower. For example, a drag to 400 saves "1000".
            progress = progress > 1000 ? progress : 1000;
            // Saving runs on every change, including the programmatic restore in onGlobalLayout,
            // so the preference always holds the clamped value last shown.
            Utils.saveStringToPref(getActivity(), getString(R.string.poi_accommodation_seekbar_distance_key), Integer.toString(progress));

            // The label's x offset is progress scaled over the bar's width less three thumb
            // offsets. For example, a width of 1000 and a thumb offset of 20 give 940; at progress
            // 250000 of max 500000, left is 470.
            int width = seekBar.getWidth() - (seekBar.getThumbOffset() * 3);
            int left = (width * progress) / seekBar.getMax();

            seekbar_distance_current.setText(Utils.parseDistanceToString(getActivity(), progress, false));
            // The position is relative to the bar's own x, plus half a thumb offset, so the label
            // tracks the thumb inside the parent.
            seekbar_distance_current.setX(seekBar.getX() + left + (seekBar.getThumbOffset() / 2));
            seekbar_distance_current.invalidate();

            // setProgress calls from code arrive with fromUser false, so restoring the saved
            // radius never logs an event.
            if (fromUser) {
                JSONObject data = new JSONObject();
                try {
                    data.put("radius", progress);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("PoiAcctFiltFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                // The event is sent even if the put failed, in which case the data object is
                // empty.
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.filter.radius.changed", data);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /*
     * Required empty public constructor.
     */
    public PoiAccommodationFilterFragment() {}

    /**
     * Creates the fragment instance and sets the filter theme.
     * @return the configured fragment instance.
     */
    public static PoiAccommodationFilterFragment newInstance() {
        PoiAccommodationFilterFragment fragment = new PoiAccommodationFilterFragment();
        // The theme is set as the instance is created, so it is in place before the fragment's
        // view is built.
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

    @BindView(R.id.apply_button)
    Button apply_button;

    @BindView(R.id.seekbar_distance)
    SeekBar seekbar_distance;

    @BindView(R.id.seekbar_distance_min)
    TextView seekbar_distance_min;

    @BindView(R.id.seekbar_distance_current)
    TextView seekbar_distance_current;

    @BindView(R.id.seekbar_distance_max)
    TextView seekbar_distance_max;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    /**
     * Set listener on the apply button.
     */
    public void addListenerOnApplyButton() {
        // Dismissing is all that applying needs, since each progress change has already written
        // the radius.
        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PoiAccommodationFilterFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_poi_accommodation_filter, container, false);

        // Binding has to come first, because every view field used below is null until ButterKnife
        // fills it.
        ButterKnife.bind(this, rootView);

        /*
         * Set toolbar title
         */
        toolbar_top_title.setText(R.string.title_accommodation);

        seekbar_distance.setMax((int) MAX_VALUE);
        // The minimum label shows 1000 to match the clamp in distanceChangeListener.
        seekbar_distance_min.setText(Utils.parseDistanceToString(rootView.getContext(), 1000.0F, true));
        seekbar_distance_max.setText(Utils.parseDistanceToString(rootView.getContext(), MAX_VALUE, true));

        // Restoring is delayed until layout, because before then the bar's width is zero and the
        // label would be placed at the wrong spot.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                String distanceString;

                // The listener removes itself so the restore runs once, not on every later layout
                // pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                distanceString = Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.poi_accommodation_seekbar_distance_key));
                if (distanceString != null && distanceString.length() > 0) {
                    try {
                        seekbar_distance.setProgress(Integer.parseInt(distanceString));
                    } catch (NumberFormatException e) {
                        Log.e("PoiAcctFiltFrag", "Parse string to int error : " + e);
                        // This fallback is not saved here, but the resulting progress change makes
                        // distanceChangeListener save it.
                        seekbar_distance.setProgress(250000);
                    }
                } else {
                    // When nothing is stored yet, the default is written directly, as well as
                    // through the progress change that follows.
                    Utils.saveStringToPref(getActivity(), getString(R.string.poi_accommodation_seekbar_distance_key), Integer.toString(250000));
                    seekbar_distance.setProgress(250000);
                }
            }
        });

        /*
         * Set apply button listener
         */
        addListenerOnApplyButton();

        /*
         * Set listener for distance seekbar.
         */
        seekbar_distance.setOnSeekBarChangeListener(distanceChangeListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Adds nothing to the base class, since no state here needs saving or releasing on
        // destroy.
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
