/*
 * Renders LocalNews items as rows showing date, source, title and an HTML lead paragraph, and
 * reports taps to a listener. The list passed in is used directly, with no copy or filtering.
 * Context is kept for formatting timestamps. Taps pass a one-second throttle before reaching the
 * static listener set through setOnItemClickListener, which every instance shares.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.LocalNews;

import java.net.URL;
import java.util.List;

public class LocalNewsIncidentsAdapter extends RecyclerView.Adapter<LocalNewsIncidentsAdapter.CustomViewHolder> {

    /**
     * Static, so the last listener set on any instance is the one every instance calls.
     */
    private static OnItemClickListener itemClickListener;
    private Context context;
    private List<LocalNews> news;
    private Location currentLocation = null;
    private long lastClickTime = 0;

    public LocalNewsIncidentsAdapter(Context context, List<LocalNews> news) {
        this.context = context;
        this.news = news;
    }

    public LocalNews getItem(int position) {
        return news.get(position);
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        // The click listener below captures this bind-time position argument.
        LocalNews item = news.get(position);
            // The timestamp is turned into display text by Utils.parseDateAndtime, using this
            // adapter's Context.
            holder.date.setText(Utils.parseDateAndtime(context,item.getTimestamp()));
        URL link = item.getLink();
        // A non-empty link shows only the host part of its URL. A null or empty link falls back to
        // a fixed string resource.
        if (link != null && link.toString().length() > 0)  {
            holder.source.setText(link.getHost());
        } else {
            holder.source.setText(R.string.source_news);
        }
        holder.news_title.setText(item.getTitle().trim());
        // The lead paragraph is trimmed and cleaned before HTML rendering. <br> tags are dropped,
        // and every "h1" substring becomes "h3", which also turns </h1> into </h3>.
        String leadParagraph = item.getLeadParagraph().trim();
        leadParagraph = leadParagraph.replace("<br>", "");
        leadParagraph = leadParagraph.replace("h1", "h3");
        // The lazy match makes each removal stop at the first ">" after "<img". For example,
        // "<p>A<img src=x>B</p>" becomes "<p>AB</p>".
        leadParagraph = leadParagraph.replaceAll("(<img.*?>)", "");
        Utils.setHtml(leadParagraph, holder.leading_paragraph);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // A tap counts only if more than 1000 ms have passed since the previous tap, and
                // every tap resets lastClickTime, so a burst of quick taps fires once.
                if ((now - lastClickTime) > 1000)
                    itemClickListener.setOnItemClick(v, position);
                lastClickTime = now;
            }
        });
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the inflated row itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_localnews, parent, false);
        return new CustomViewHolder(itemLayoutView);
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter instance.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R2.id.news_title)
        TextView news_title;
        @BindView(R2.id.date)
        TextView date;
        @BindView(R2.id.source)
        TextView source;
        @BindView(R2.id.leading_paragraph)
        TextView leading_paragraph;

        public CustomViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
