/*
 * Shows travel trips in a RecyclerView, with one row for each inner list of TravelSegment objects.
 * onCreateViewHolder inflates a row, and its holder binds the date, destination and icon views.
 * onBindViewHolder fills those views from the group's first and last segments. It shows a parsed
 * delayed departure in red, a route string for flights, and an arrival or hotel place for other
 * types. Row taps pass through a one-second debounce to the listener stored by
 * setOnItemClickListener.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.TravelSegment;

import java.util.Date;
import java.util.List;

public class TravelSegmentsAdapter extends RecyclerView.Adapter<TravelSegmentsAdapter.CustomViewHolder> {
    private Context context;
    private List<List<TravelSegment>> segmentGroups;

    public TravelSegmentsAdapter(Context context, List<List<TravelSegment>> segmentGroups) {
        this.context = context;
        this.segmentGroups = segmentGroups;
    }

    /**
     * Returns the last segment of the group at that position. With an empty group, size() - 1 is
     * -1 and get throws.
     */
    public TravelSegment getItem(int id) {
        List<TravelSegment> group = segmentGroups.get(id);

        return group.get(group.size() - 1);
    }

    @Override
    public int getItemCount() {
        return segmentGroups.size();
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        List<TravelSegment> segments = this.segmentGroups.get(position);
        TravelSegment first = segments.get(0);
        TravelSegment last = segments.get(segments.size() - 1);

        String arrivalCity;
        String arrivalRegion;
        // The date comes from the first segment's local departure date and time. If parsing
        // returns null, the view keeps the text it already had.
        Date date = Utils.parseDateTime(first.getDepartDateLocal(),
                                        first.getDepartTimeLocal());
        if (date != null) {
            holder.date.setText(Utils.parseDate(date));
        }
        // Holders are reused across rows, so the colour is reset to the default captured at
        // creation before a delay can turn it red.
        holder.date.setTextColor(holder.defaultDateColors);

        // A delay counts as present when either estimated field is non-empty. The red colour and
        // the delayed date replace the normal ones only if that pair parses.
        if (first.getDelayEstimatedDepartureDateLocal().length() > 0 || first.getDelayEstimatedDepartureTimeLocal().length() > 0) {
            Date delayDate = Utils.parseDateTime(first.getDelayEstimatedDepartureDateLocal(), first.getDelayEstimatedDepartureTimeLocal());

            if (delayDate != null) {
                holder.date.setTextColor(ContextCompat.getColor(context, R.color.severity_red));
                holder.date.setText(Utils.parseDate(delayDate));
            }
        }

        holder.travelbooking_icon.setImageResource(Utils.getTravelTypeIcon(first.getTravelSegmentType()));

        // For flight groups the text lists each flight's cities in order and skips non-flight
        // segments. For example, A to B then C to D gives "A - B - C - D". A to B then B to A
        // stops at the second flight, because it departs from the previous arrival, and gives "A -
        // B". A flight whose departure equals its arrival adds its city only once.
        if (first.getTravelSegmentType().equals(TravelSegment.TravelSegmentType.FLIGHT)) {
            String text = "";
            String lastArrival = "";
            for (TravelSegment segment: segments) {
                if (segment.getTravelSegmentType().equals(TravelSegment.TravelSegmentType.FLIGHT)) {
                    String departure = segment.getDepartureCity();
                    String arrival = segment.getArrivalCity();

                    if (departure.equals(lastArrival)) {
                        break;
                    }

                    if (departure.equals(arrival)) {
                        text = (text.length() > 0 ? text + " - " : "") + arrival;
                    } else {
                        text = (text.length() > 0 ? text + " - " : "") + departure + " - " + arrival;
                    }

                    lastArrival = arrival;
                }
            }

            holder.destination.setText(text);
        } else {
            // Other types show the last segment's arrival as "city, region", or whichever of the
            // two is non-empty.
            arrivalCity = last.getArrivalCity();
            arrivalRegion = last.getArrivalRegion();

            String place = null;
            if (arrivalCity != null && arrivalCity.length() > 0) {
                if (arrivalRegion != null && arrivalRegion.length() > 0) {
                    arrivalCity = arrivalCity + ", " + arrivalRegion;
                }
                place = arrivalCity;
            } else if (arrivalRegion != null && arrivalRegion.length() > 0) {
                place = arrivalRegion;
            }

            if (place != null) {
                holder.destination.setText(place);
            }

            // The hotel fallback runs only when no arrival place exists and the last segment is a
            // hotel. It tries that segment's departure city and region with the same rules.
            if (place == null) {
                if (last.getTravelSegmentType().equals(TravelSegment.TravelSegmentType.HOTEL)) {
                    String departureCity = last.getDepartureCity();
                    String departureRegion = last.getDepartureRegion();

                    place = null;
                    if (departureCity != null && departureCity.length() > 0) {
                        if (departureRegion != null && departureRegion.length() > 0) {
                            departureCity = departureCity + ", " + departureRegion;
                        }
                        place = departureCity;
                    } else if (departureRegion != null && departureRegion.length() > 0) {
                        place = departureRegion;
                    }
                }

                if (place != null) {
                    holder.destination.setText(place);
                }
            }
        }

        // The listener captures the position from this bind, and lastClickTime is one value for
        // the whole adapter. So a tap on any row within 1000 ms of the previous tap on any row is
        // dropped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();

                // Preventing multiple clicks, using threshold of 1 second
                if (elapsedRealtime - lastClickTime > 1000){
                    itemClickListener.setOnItemClick(v, position);
                }
                // This is updated on every tap, including dropped ones, so taps that keep arriving
                // less than a second apart keep being ignored.
                lastClickTime = elapsedRealtime;
            }
        });
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_travelbookings, parent, false);
        return new CustomViewHolder(view);
    }

    private long lastClickTime = 0;

    public class CustomViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.date) TextView date;
        @BindView(R.id.destination) TextView destination;
        @BindView(R.id.travelbooking_icon) ImageView travelbooking_icon;
        /**
         * Holds the date view's colours from the layout, so onBindViewHolder can undo the red
         * delay colour.
         */
        private final ColorStateList defaultDateColors;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            defaultDateColors = date.getTextColors();
        }
    }

    /**
     * The field is static, so setting it on one adapter replaces the listener used by every
     * instance of this class.
     */
    private static OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClick) {
        itemClickListener = itemClick;
    }
}
