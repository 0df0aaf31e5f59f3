/*
 * Lists chat sessions in a pull-to-refresh RecyclerView and opens a tapped session's URL in
 * WebViewActivity. It can also open one session automatically when its access key matches a key
 * given at creation. newInstance stores the sessions array and the pending key. onCreateView
 * builds the adapter on sessionList, then either shows the stored array or, if the array is
 * missing and the fragment is being restored, fetches sessions from the SDK. showSessions appends
 * to sessionList, toggles the empty message and consumes the pending key on a match, and refresh
 * empties the list before fetching again.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.adapters.ChatSessionsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.ChatSession;
import com.sytalin.sdk.Sytalin;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildMessagingChildFragment extends RootFragment {

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.empty_response_messaging)
    TextView empty_response_messaging;
    @BindView(R.id.messaging_image)
    ImageView messaging_image;

    private List<ChatSession> sessionList = new ArrayList<>();
    private ChatSessionsAdapter adapter;
    private ChatSession[] sessions;
    /**
     * Static, so every instance of this class shares the pending key and it outlives the instance
     * that set it; it is cleared once a matching session is found.
     */
    private static String pendingAccessKey;

    /**
     * The flag only decides whether the refresh spinner shows while the request runs; both
     * outcomes turn the spinner off, on success through showSessions.
     */
    private void loadSessions(Boolean mode) {
        swipeRefreshLayout.setRefreshing(mode);
        Sytalin.getAvailableChatSessions(getActivity()).done(new DoneCallback<ChatSession[]>() {
            @Override
            public void onDone(ChatSession[] sessions) {
                showSessions(sessions);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // On failure sessionList is left as it is; only the empty message is shown and the
                // spinner stopped.
                empty_response_messaging.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setSessions(ChatSession[] _sessions) {
        sessions = _sessions;
    }

    private void setAccessKey(String accessKey) {
        pendingAccessKey = accessKey;
    }

    private void showSessions(ChatSession[] sessions) {
        if (sessions != null) {
            // Appends without clearing; refresh and onCreateView empty sessionList first, so
            // repeated loads do not duplicate rows.
            for (int i = 0; i < sessions.length; ++i) sessionList.add(sessions[i]);
        }

        // Emptiness is judged on the accumulated list, not the argument; for example, a null array
        // with an empty list shows the message.
        if (sessionList.size() < 1) {
            empty_response_messaging.setVisibility(View.VISIBLE);
        } else {
            empty_response_messaging.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);

        // Matches only against the array passed in this call, not earlier rows in sessionList.
        if (pendingAccessKey != null && sessions != null) {
            for (ChatSession session : sessions) {
                // Open the session matching the pending access key
                if (session.getAccesskey().equals(pendingAccessKey)) {
                    // The key is cleared before launching, so a second matching session or a later
                    // load does not open it again.
                    pendingAccessKey = null;
                    // Only http or https URLs are opened; if the fragment has no activity, the
                    // launch is skipped but the key has already been consumed.
                    if (getActivity() != null && URLUtil.isNetworkUrl(session.getUrl().toString())) {
                        Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Extras passed to WebViewActivity: the URL to load, a refresh flag of 1,
                        // and the chat title for its toolbar.
                        i.putExtra("LAUNCH_URL", session.getUrl().toString());
                        i.putExtra("SHOW_REFRESH", 1);
                        i.putExtra("TOOLBAR_TITLE", getString(R.string.chat_title));
                        startActivity(i);
                    }
                }
            }
        }
    }

    public static MoreChildMessagingChildFragment newInstance(ChatSession[] _sessions, String accessKey) {
        MoreChildMessagingChildFragment fragment = new MoreChildMessagingChildFragment();
        fragment.setSessions(_sessions);
        fragment.setAccessKey(accessKey);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_messaging_child, container, false);
        ButterKnife.bind(this, view);

        // Clears rows left from an earlier view of this same instance before the new adapter is
        // attached.
        if (sessionList.size() > 0) {
            sessionList.clear();
        }

        // Gray Scale Support
        Utils.toGrayScaleByConfig(view.getContext(), messaging_image);

        adapter = new ChatSessionsAdapter(view.getContext(), sessionList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                ChatSession session = adapter.getItem(position);
                // A tap on a session whose URL is not http or https does nothing.
                if (!URLUtil.isNetworkUrl(session.getUrl().toString())) return;
                Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("LAUNCH_URL", session.getUrl().toString());
                i.putExtra("SHOW_REFRESH", 1);
                i.putExtra("TOOLBAR_TITLE", getString(R.string.chat_title));
                startActivity(i);
            }
        });

        // The spinner colour comes from the theme's colorPrimaryDark attribute, resolved through
        // the view's context.
        TypedValue typedValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);

        int colorPrimary = typedValue.data;
        swipeRefreshLayout.setColorSchemeColors(colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        // Show the sessions passed in at creation, or load them again when the page was recreated
        if (sessions == null && savedInstanceState != null) {
            // A restored page with no array fetches without showing the spinner. Otherwise the
            // stored array is shown, and a null array gives the empty message.
            loadSessions(false);
        } else {
            showSessions(sessions);
        }
        return view;
    }

    @Override
    public void onDestroy() {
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

    public void refresh(Boolean mode) {
        // Clears and notifies before fetching so stale rows disappear at once; adapter must
        // already exist, so this works only after onCreateView.
        sessionList.clear();
        adapter.notifyDataSetChanged();
        loadSessions(mode);
    }
}
