/*
 * Shows the medical points-of-interest filter: a "preferred" switch plus a search-radius seek bar,
 * both kept in preferences through Utils. The switch adds or removes the marker "PREFERRED" in
 * preferredTypes. On every toggle the list is written as a Gson JSON array under
 * "preferredfilter", and a user toggle also sends an analytics event. The radius follows the same
 * flow as the accommodation filter, but under its own key and with a default of 50000.
 * onCreateView restores the switch from the stored JSON before attaching its listener, and
 * restores the radius after the first layout. Apply only dismisses the fragment.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.google.gson.Gson;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiMedicalFilterFragment extends RootFragment {


    /*
     * Constants.
     */

    public final static float MAX_VALUE = 500000f;

    /*
     * Selected preferred filter types.
     */
    private ArrayList<String> preferredTypes = new ArrayList<>();


    /*
     * Preferred switch listener.
     */
    private CompoundButton.OnCheckedChangeListener preferredChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            // Only the preferred switch updates the list and sends analytics. The save below runs
            // for any switch that uses this listener.
            if (compoundButton.getId() == R.id.switch_preferred) {

                if (b) {

                    PoiMedicalFilterFragment.this.preferredTypes.add("PREFERRED");
                }

                if (!b) {

                    // remove drops the first matching entry; if there is none, the list stays
                    // unchanged.
                    PoiMedicalFilterFragment.this.preferredTypes.remove("PREFERRED");
                }

                JSONObject data = new JSONObject();
                try {
                    data.put("enabled", b);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("PoiMedicalFiltFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.filter.preferred.changed", data);
            }

            Gson gson = new Gson();
            // A checked switch serialises as ["PREFERRED"] and an unchecked one as [], which the
            // substring check in onCreateView tells apart.
            final String filterpreferred = gson.toJson(PoiMedicalFilterFragment.this.preferredTypes);
            Utils.saveStringToPref(getActivity(), "preferredfilter", filterpreferred);
        }
    };

    /*
     * Distance seekbar listener.
     */
    private SeekBar.OnSeekBarChangeListener distanceChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Values below 1000 are raised to 1000 before saving and display. For example,
            // progress 0 is saved as "1000".
            progress = progress > 1000 ? progress : 1000;
            // This uses a key separate from the accommodation filter's, so each screen keeps its
            // own radius.
            Utils.saveStringToPref(getActivity(), getString(R.string.poi_seekbar_distance_key), Integer.toString(progress));

            // The same label placement as the accommodation filter. With a width of 600 and a
            // thumb offset of 10, the usable width is 570, and progress 50000 of 500000 gives left
            // 57.
            int width = seekBar.getWidth() - (seekBar.getThumbOffset() * 3);
            int left = (width * progress) / seekBar.getMax();

            seekbar_distance_current.setText(Utils.parseDistanceToString(getActivity(), progress, false));
            seekbar_distance_current.setX(seekBar.getX() + left + (seekBar.getThumbOffset() / 2));
            seekbar_distance_current.invalidate();

            // Only drags by the user are reported; the restore in onGlobalLayout passes false.
            if (fromUser) {
                JSONObject data = new JSONObject();
                try {
                    data.put("radius", progress);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("PoiMedicalFiltFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                // The event is sent even if building its data failed.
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
    public PoiMedicalFilterFragment() {}

    /**
     * Creates the fragment instance and sets the filter theme.
     * @return the configured fragment instance.
     */
    public static PoiMedicalFilterFragment newInstance() {
        PoiMedicalFilterFragment fragment = new PoiMedicalFilterFragment();
        // The theme is set as the instance is created, so it is in place before the fragment's
        // view is built.
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

    @BindView(R.id.apply_button)
    Button apply_button;

    @BindView(R.id.switch_preferred)
    Switch preferred;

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
        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both settings are saved as they change, so closing is all that applying needs.
                PoiMedicalFilterFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_poi_medical_filter, container, false);

        // Binding must come before any view field is touched below.
        ButterKnife.bind(this, rootView);

        /*
         * Set toolbar title
         */
        toolbar_top_title.setText(R.string.medical_header);

        try {
            // Clearing first stops a rebuilt view from adding a second "PREFERRED" to the list
            // kept from earlier.
            preferredTypes.clear();
            String filterpreferredjson = Utils.getStringFromPref(getActivity().getApplicationContext(), "preferredfilter");
            // A missing preference leaves the switch off and the list empty. Any exception while
            // restoring is swallowed, leaving the same state.
            if (filterpreferredjson!= null &&filterpreferredjson.contains("PREFERRED")) {
                // The switch is checked before its listener is attached, so this restore neither
                // adds a duplicate entry nor sends analytics.
                preferred.setChecked(true);
                preferredTypes.add("PREFERRED");
            }
        } catch (Exception e) {
            //Do nothing
        }

        seekbar_distance.setMax((int) MAX_VALUE);
        seekbar_distance_min.setText(Utils.parseDistanceToString(rootView.getContext(), 1000.0F, true));
        seekbar_distance_max.setText(Utils.parseDistanceToString(rootView.getContext(), MAX_VALUE, true));

        // The radius is restored only after layout, because the label position depends on the
        // bar's measured width.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                String distanceString;

                // The listener unregisters itself so the restore happens only once.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                distanceString = Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.poi_seekbar_distance_key));
                if (distanceString != null && distanceString.length() > 0) {
                    try {
                        seekbar_distance.setProgress(Integer.parseInt(distanceString));
                    } catch (NumberFormatException e) {
                        Log.e("PoiMedicalFiltFrag", "Parse string to int error : " + e);
                        // This fallback is saved through the progress listener, not here.
                        seekbar_distance.setProgress(50000);
                    }
                } else {
                    // A first run with no stored radius writes 50000 right away, and the progress
                    // change saves the same value again.
                    Utils.saveStringToPref(getActivity(), getString(R.string.poi_seekbar_distance_key), Integer.toString(50000));
                    seekbar_distance.setProgress(50000);
                }
            }
        });

        /*
         * Set apply button listener
         */
        addListenerOnApplyButton();

        /*
         * Set listeners for switch buttons
         */
        preferred.setOnCheckedChangeListener(preferredChangeListener);

        /*
         * Set listener for distance seekbar.
         */
        seekbar_distance.setOnSeekBarChangeListener(distanceChangeListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Adds nothing to the base class, since both settings are written as they change.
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
