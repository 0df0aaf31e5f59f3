/*
 * Lists threat levels in the order given, each titled with its level name in the level's colour,
 * with the commentary lines for that level below. The commentary comes from the map passed in,
 * looked up by level at bind time, so the list and the map must cover the same levels. getItem
 * lets a click handler turn the reported position back into a level.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;

import java.util.HashMap;
import java.util.List;

/** The threat levels of one threat type, each with its colour and the methodology's commentary. */
public class ThreatAssessmentLevelMethodologyAdapter extends RecyclerView.Adapter<ThreatAssessmentLevelMethodologyAdapter.ViewHolder> {

    private final Context context;
    private final List<Sytalin.ThreatLevel> levels;
    /**
     * Needs a list for every level in levels; the lines are joined only when the row is bound.
     */
    private final HashMap<Sytalin.ThreatLevel, List<String>> commentaryByLevel;
    private OnItemClickListener itemClickListener;

    public ThreatAssessmentLevelMethodologyAdapter(Context context, List<Sytalin.ThreatLevel> levels, HashMap<Sytalin.ThreatLevel, List<String>> commentaryByLevel) {
        this.context = context;
        this.levels = levels;
        this.commentaryByLevel = commentaryByLevel;
    }

    public Sytalin.ThreatLevel getItem(int position) {
        return levels.get(position);
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_threat_level_methodology, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Sytalin.ThreatLevel level = levels.get(position);
        holder.title.setText(Utils.getThreatLevelTitle(level));
        // Utils gives a colour resource id, which ContextCompat resolves against this context
        // before it is applied to the title.
        holder.title.setTextColor(ContextCompat.getColor(context, Utils.getThreatLevelColor(level)));
        // Lines are joined with newlines, e.g. ["Avoid travel", "Monitor news"] shows as two
        // lines; an empty list leaves the commentary blank.
        holder.commentary.setText(TextUtils.join("\n", commentaryByLevel.get(level)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView commentary;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.level_title);
            commentary = itemView.findViewById(R.id.level_commentary);
        }
    }
}
