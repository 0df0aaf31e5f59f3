/*
 * Lists a travel booking's segments grouped by locator and opens a booking dialog for a tapped
 * group, or at once for a segment key passed in. newInstance stores the booking and an optional
 * key on a new instance. onCreateView runs groupSegments to fill segmentGroups, hands that list to
 * the adapter and shows the empty text when no group was built. A row tap passes the adapter's
 * segment for that position to openBooking, which shows a TravelBookingFragment. The pending key
 * is read once in onCreateView and then cleared.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.TravelSegmentsAdapter;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.TravelBooking;
import com.sytalin.sdk.TravelSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * The upcoming bookings, one row per locator of a supported travel type. A row opens its
 * booking's details; a segment key handed in (from a push) opens its booking at once.
 */
public class MoreChildTravelBookingsChildUpcomingFragment extends RootFragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.no_content)
    TextView no_content;

    private TravelBooking travelBooking;
    /**
     * Segment key of a segment to open without a tap once the view is built; null when nothing
     * should open that way.
     */
    private String pendingBookingId;
    /**
     * One inner list per distinct locator, ordered by the first supported segment of each locator;
     * filled by groupSegments and read by the adapter.
     */
    private final List<List<TravelSegment>> segmentGroups = new ArrayList<>();

    /**
     * Called on any instance, but builds and returns a new one and leaves the receiver untouched;
     * both values are kept only in fields, with no arguments bundle.
     */
    public MoreChildTravelBookingsChildUpcomingFragment newInstance(TravelBooking travelBooking, String pendingBookingId) {
        MoreChildTravelBookingsChildUpcomingFragment fragment = new MoreChildTravelBookingsChildUpcomingFragment();
        fragment.travelBooking = travelBooking;
        fragment.pendingBookingId = pendingBookingId;
        return fragment;
    }

    /**
     * Clearing first keeps a repeated onCreateView from adding the groups twice. Example: segments
     * A1 (locator L1), B (L2) and A2 (L1), all of supported types, give [[A1, A2], [B]].
     */
    private void groupSegments() {
        segmentGroups.clear();
        if (travelBooking == null || travelBooking.getTravelSegments() == null) {
            return;
        }
        // Locators that already have a group; a List, so each contains check is a linear scan.
        List<String> locators = new ArrayList<>();
        for (TravelSegment segment : travelBooking.getTravelSegments()) {
            // Skips repeated locators and segments whose type Utils marks unsupported. An
            // unsupported segment still joins a group once a supported segment with the same
            // locator has started it, because the inner loop does not check the type.
            if (locators.contains(segment.getLocator()) || !Utils.getSupportedTravelType(segment.getTravelSegmentType())) {
                continue;
            }
            locators.add(segment.getLocator());
            List<TravelSegment> group = new ArrayList<>();
            for (TravelSegment s : travelBooking.getTravelSegments()) {
                // Segments match on equal locator strings.
                if (s.getLocator().equals(segment.getLocator())) {
                    group.add(s);
                }
            }
            segmentGroups.add(group);
        }
    }

    private void openBooking(TravelSegment segment) {
        // Needs getActivity() to be non-null, so it works only while the fragment is attached. The
        // dialog gets the whole booking and picks the legs with the segment's locator itself.
        new TravelBookingFragment().newInstance(travelBooking, segment).show(getActivity().getSupportFragmentManager(), "travel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_travelbookings_child_upcoming, container, false);
        ButterKnife.bind(this, view);

        groupSegments();
        // The empty text shows when the booking, its segment list or every supported segment is
        // missing.
        no_content.setVisibility(segmentGroups.isEmpty() ? View.VISIBLE : View.GONE);
        final TravelSegmentsAdapter adapter = new TravelSegmentsAdapter(view.getContext(), segmentGroups);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
        // The adapter maps the tapped position to a segment, and that segment's locator decides
        // which legs the dialog lists.
        adapter.setOnItemClickListener((v, position) -> openBooking(adapter.getItem(position)));

        // Compares the pending id with each segment's travel segment key, not its locator; the
        // first match opens its booking and the search stops.
        if (pendingBookingId != null && travelBooking != null && travelBooking.getTravelSegments() != null) {
            for (TravelSegment segment : travelBooking.getTravelSegments()) {
                if (pendingBookingId.equals(segment.getTravelSegmentKey())) {
                    openBooking(segment);
                    break;
                }
            }
            // Cleared even when nothing matched, so this instance uses the key at most once.
            pendingBookingId = null;
        }
        return view;
    }
}
