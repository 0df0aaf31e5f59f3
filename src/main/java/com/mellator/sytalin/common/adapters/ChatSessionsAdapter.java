/*
 * Shows ChatSession entries in a RecyclerView, each row with the session name and its last-update
 * time formatted by Utils.parseDateAndtime. onBindViewHolder fills the row and makes the whole row
 * clickable. A tap reports the row's position to the OnItemClickListener given through
 * setOnItemClickListener. One lastClickTime covers all rows, dropping taps that come less than a
 * second after the previous tap.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.ChatSession;

import java.util.List;

public class ChatSessionsAdapter extends RecyclerView.Adapter<ChatSessionsAdapter.CustomViewHolder> {
    private Context context;
    /**
     * Kept by reference; getItem, getItemCount and binding read it directly.
     */
    private List<ChatSession> sessions;
    private static OnItemClickListener listener;
    /**
     * Elapsed-realtime milliseconds of the last tap on any row, updated even when the tap is
     * dropped.
     */
    private long lastClickTime = 0;

    public ChatSessionsAdapter(Context context, List<ChatSession> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    public ChatSession getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.date)
        TextView date;
        @BindView(R.id.name)
        TextView name;

        public CustomViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {
        final ChatSession session = sessions.get(position);

        holder.name.setText(session.getName());
        holder.date.setText(Utils.parseDateAndtime(context, session.getLastUpdate()));

        // The whole row is the tap target. For example, after a tap at 2000 ms, taps up to 3000 ms
        // are dropped, and each dropped tap restarts the one-second window.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = SystemClock.elapsedRealtime();
                if ((currentTime - lastClickTime) > 1000) {
                    // Throws if no listener was set before the first tap that passes the
                    // one-second check.
                    listener.setOnItemClick(v, position);
                }
                lastClickTime = currentTime;
            }
        });
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chatsessions, parent, false);

        return new CustomViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }
}
