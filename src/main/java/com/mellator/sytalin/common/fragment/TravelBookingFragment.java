/*
 * Shows one booking in a dialog: every segment that shares the chosen segment's locator, as four
 * text lines per segment. newInstance puts the booking, the chosen segment and the dialog style on
 * a new instance. onCreateView wires the close button, titles the dialog with the locator, and
 * appends lines through addLine, using route for the first line of each segment.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.TravelBooking;
import com.sytalin.sdk.TravelSegment;

/**
 * The details of one booking: every segment that shares the tapped segment's locator, with its
 * route, times and supplier.
 */
public class TravelBookingFragment extends RootFragment {

    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    @BindView(R.id.close_section)
    RelativeLayout close_section;

    @BindView(R.id.travel_segments)
    LinearLayout travel_segments;

    /**
     * Set only through newInstance; both stay null on an instance built any other way.
     */
    private TravelBooking travelBooking;
    private TravelSegment travelSegment;

    /**
     * Called on any instance, but returns a new configured one. The style is set here, before the
     * dialog exists, because DialogFragment reads it when it creates the dialog.
     */
    public TravelBookingFragment newInstance(TravelBooking travelBooking, TravelSegment travelSegment) {
        TravelBookingFragment fragment = new TravelBookingFragment();
        fragment.travelBooking = travelBooking;
        fragment.travelSegment = travelSegment;
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);
        return fragment;
    }

    /** "Amsterdam (AMS) - London (LHR)", with IATA codes only for the types that have them. */
    private String route(TravelSegment segment) {
        // Utils decides per segment type whether codes are added; without them the result is just
        // "Amsterdam - London".
        boolean iata = Utils.showIATACode(segment.getTravelSegmentType());
        return segment.getDepartureCity() + (iata ? " (" + segment.getDepartureIATA() + ")" : "")
                + " - " + segment.getArrivalCity() + (iata ? " (" + segment.getArrivalIATA() + ")" : "");
    }

    /**
     * Each line is a plain TextView with 4 px of vertical padding, added to travel_segments in
     * call order, so the order of the addLine calls is the order on screen.
     */
    private void addLine(String text) {
        TextView line = new TextView(getContext());
        line.setText(text);
        line.setPadding(0, 4, 0, 4);
        travel_segments.addView(line);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The booking is held in fields only, so a recreated dialog has nothing to show.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_booking, container, false);
        ButterKnife.bind(this, view);
        close_section.setOnClickListener(v -> dismiss());
        // With no booking or segment, only the close button works and the title and lines stay
        // empty.
        if (travelBooking == null || travelSegment == null) {
            return view;
        }
        // Title is the header string, a space, then the shared locator.
        toolbar_overlay_title.setText(getString(R.string.travelbooking_header) + " " + travelSegment.getLocator());

        // Lists every leg with the tapped segment's locator, the tapped one included, in the
        // booking's order; getTravelSegments must not return null here.
        for (TravelSegment segment : travelBooking.getTravelSegments()) {
            if (!segment.getLocator().equals(travelSegment.getLocator())) {
                continue;
            }
            TravelSegment.TravelSegmentType type = segment.getTravelSegmentType();
            addLine(getString(Utils.getTravelTypeTitle(type)) + ": " + route(segment));
            // Local date and time at departure, then at arrival, joined by " - ".
            addLine(segment.getDepartDateLocal() + " " + segment.getDepartTimeLocal() + " - "
                    + segment.getArrivalDateLocal() + " " + segment.getArrivalTimeLocal());
            // The two supplier label strings are joined with no space, then a space and the
            // supplier name; which resource is used depends on the segment type.
            addLine(getString(Utils.getSupplierStaticTitle(type)) + getString(Utils.getSupplierNameTitle(type)) + " " + segment.getSupplierName());
            addLine(getString(Utils.getSupplierCodeTitle(type)) + " " + segment.getSupplierCode());
        }
        return view;
    }
}
