/*
 * Hosts a single latest-messages page: it fetches chat sessions through the SDK and puts one
 * MoreChildMessagingChildFragment, given the sessions and any access key, into a ViewPager.
 * newInstance stores the key in a static field. onCreateView makes the toolbar the activity's
 * action bar and posts the load to a Handler. showSessionsPage runs on both success and failure,
 * hands the key to the child and then clears it, and onDetach drops the load task if it has not
 * run.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.adapters.PagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.sytalin.sdk.ChatSession;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildMessagingFragment extends RootFragment {

    private PagerAdapter pagerAdapter;
    private Handler handler = null;
    /**
     * Static, so a key set through newInstance is visible to every instance until a page is shown,
     * which clears it.
     */
    private static String accessKey;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(2131427659)
    ViewPager viewPager;
    @BindView(R.id.no_content)
    TextView no_content;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;
    @BindView(R.id.root_toolbar)
    Toolbar mToolbar;

    /**
     * Posted so the fetch starts after onCreateView returns; onDetach removes it if it is still
     * pending.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            loadSessions();
        }
    };

    private void showSessionsPage(ChatSession[] sessions) {
        pagerAdapter.addFrag(new MoreChildMessagingChildFragment().newInstance(sessions, accessKey),
                getResources().getString(R.string.latest_messages));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);

        // Cleared after the child has received it, so the key is delivered to one page only.
        accessKey = null;
        // Tabs are hidden because there is only one page.
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void setAccessKey(String _accessKey) {
        accessKey = _accessKey;
    }

    private void loadSessions() {
        progressBar.setVisibility(View.VISIBLE);
        Sytalin.getAvailableChatSessions(getActivity()).done(new DoneCallback<ChatSession[]>() {
            @Override
            public void onDone(ChatSession[] sessions) {
                showSessionsPage(sessions);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                // Failure still builds the page with null sessions; the child then shows its empty
                // message.
                showSessionsPage(null);
                Log.e("Sytalin", "getAvailableChatSessions: " + result.getMessage(getActivity()));
            }
        });
    }

    /**
     * An instance method that returns a new fragment; the key goes into the static field, so every
     * instance sees it.
     */
    public MoreChildMessagingFragment newInstance(String _accessKey) {
        MoreChildMessagingFragment fragment = new MoreChildMessagingFragment();
        fragment.setAccessKey(_accessKey);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_messages, container, false);
        ButterKnife.bind(this, view);

        ((RootActivity) getActivity()).setSupportActionBar(mToolbar);
        // The cast requires the host activity to be a RootActivity; once the toolbar is its action
        // bar, this fragment asks to take part in the options menu.
        setHasOptionsMenu(true);

        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        toolbar_top_title.setText(R.string.latest_messages);

        tabLayout.setupWithViewPager(viewPager);

        handler = new Handler();
        handler.post(loadTask);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) handler.removeCallbacks(loadTask);
    }
}
