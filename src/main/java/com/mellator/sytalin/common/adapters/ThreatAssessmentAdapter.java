/*
 * Turns each ThreatAssessment into a row whose icon and title come from its threat type, and whose
 * icon background, level name and colour line come from its threat level, all looked up through
 * Utils. The adapter holds only the list and the listener and offers no getItem, so a click
 * handler must index the same list it passed in. Clicks pass the holder's current adapter
 * position.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.ThreatAssessment;

import java.util.List;

/** A region's threat assessments: each threat type with its level's name and colour line. */
public class ThreatAssessmentAdapter extends RecyclerView.Adapter<ThreatAssessmentAdapter.ViewHolder> {

    private final Context context;
    private final List<ThreatAssessment> assessments;
    private OnItemClickListener itemClickListener;

    public ThreatAssessmentAdapter(Context context, List<ThreatAssessment> assessments) {
        this.context = context;
        this.assessments = assessments;
    }

    @Override
    public int getItemCount() {
        return assessments.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_threat_assessment, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ThreatAssessment assessment = assessments.get(position);
        holder.icon.setImageResource(Utils.getThreatTypeIcon(assessment.getThreatType()));
        // The type icon is drawn over a background chosen by level, so the same threat type looks
        // different at each level.
        holder.icon.setBackgroundResource(Utils.getThreatTypeBackgroundIcon(assessment.getThreatLevel()));
        holder.title.setText(Utils.getThreatTypeTitle(assessment.getThreatType()));
        // Level name and colour line come from the same level value, so the text and line always
        // agree for a row.
        holder.level.setText(Utils.getThreatLevelTitle(assessment.getThreatLevel()));
        holder.line.setImageResource(Utils.getThreatLevelLine(assessment.getThreatLevel()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time; when no listener is set, taps do nothing.
                if (itemClickListener != null) itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView level;
        final ImageView line;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.threat_icon);
            title = itemView.findViewById(R.id.threat_title);
            level = itemView.findViewById(R.id.threat_level_title);
            line = itemView.findViewById(R.id.threat_level_line);
        }
    }
}
