/*
 * Shows a swipe-refreshable list built from the subscription metadata array handed to newInstance,
 * ordered so medical-card entries come first, then agreements, then URLs, with entries of any
 * other category left out. onCreateView binds the views, empties the list the adapter holds, wires
 * the adapter and click handling, and then calls loadResources to fill that list. Tapping an entry
 * picks an action from its type string and then sends an analytics event carrying that type. A
 * pull-to-refresh clears the list and rebuilds it from the same stored array, so it never fetches
 * new data.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.adapters.ResourceAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.SubscriptionMetaData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistanceChildResourcesFragment extends RootFragment {
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.no_content)
    TextView no_content;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Array given to newInstance through setDatas; loadResources reads it each time it runs, and
     * null or empty shows the no-content text.
     */
    private SubscriptionMetaData[] datas = null;
    private ResourceAdapter resourceAdapter;
    /**
     * The one list the adapter is given; it is final and only cleared and refilled in place, so
     * the adapter is never handed a different list.
     */
    private final List<SubscriptionMetaData> items = new ArrayList<>();

    private void setDatas(final SubscriptionMetaData[] items) {
        this.datas = items;
    }

    public static AssistanceChildResourcesFragment newInstance(final boolean useAssistanceTheme, final SubscriptionMetaData[] items) {
        final AssistanceChildResourcesFragment fragment = new AssistanceChildResourcesFragment();

        if (useAssistanceTheme) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }
        fragment.setDatas(items);
        return fragment;
    }

    /**
     * Appends to items without clearing it, so callers must clear first, as onCreateView and
     * onRefresh both do. Three passes over datas set the display order: for example [URL a,
     * AGREEMENT b, MEDICAL_CARD c] becomes [c, b, a].
     */
    private void loadResources() {
        if (datas == null || datas.length == 0) {
            no_content.setVisibility(View.VISIBLE);
        } else {
            // collect meta data ordered by category
            for (SubscriptionMetaData data : datas) {
                if (data.getCategory().equals(SubscriptionMetaData.Category.MEDICAL_CARD)) {
                    items.add(data);
                }
            }
            for (SubscriptionMetaData data : datas) {
                if (data.getCategory().equals(SubscriptionMetaData.Category.AGREEMENT)) {
                    items.add(data);
                }
            }
            for (SubscriptionMetaData data : datas) {
                if (data.getCategory().equals(SubscriptionMetaData.Category.URL)) {
                    items.add(data);
                }
            }
        }
        // Also covers a non-empty datas in which no entry matched one of the three categories.
        if (items.size() == 0) {
            no_content.setVisibility(View.VISIBLE);
        }
        // Stops the spinner whether the call came from a user refresh or from the first load.
        swipeRefreshLayout.setRefreshing(false);
        resourceAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assistance_child_resources, container, false);
        ButterKnife.bind(this, view);

        // items is a field, so it can still hold entries when the view is created again; without
        // this, loadResources would add every entry a second time.
        if (items.size() > 0) {
            items.clear();
        }

        resourceAdapter = new ResourceAdapter(items, getActivity());
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(resourceAdapter);

        resourceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(final View v, final int position) {
                final SubscriptionMetaData item = resourceAdapter.getItem(position);
                final JSONObject props = new JSONObject();
                switch (item.getType()) {
                    // The data string is parsed as a URI and opened with ACTION_VIEW; if starting
                    // the activity throws, for example because nothing can handle the URI, an
                    // error dialog is shown.
                    case "text/plain":
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(item.getData()));
                        try {
                            startActivity(intent);
                        } catch (final Exception ex) {
                            setErrorDialog(getString(R.string.err_message_unknown_error));
                        }
                        break;
                    case "application/pdf":
                        Utils.openPDF(getActivity().getApplicationContext(), item.getFile());
                        break;
                    // The HTML is passed inline as LAUNCH_CONTENT with an empty LAUNCH_URL, and
                    // the entry title becomes the toolbar title.
                    case "text/html":
                        Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("LAUNCH_URL", "");
                        i.putExtra("TOOLBAR_TITLE", item.getTitle());
                        i.putExtra("LAUNCH_CONTENT", item.getData());
                        startActivity(i);
                        break;
                }
                // Runs after the switch for every tap, so a type matching no case still sends the
                // analytics event even though nothing opens.
                try {
                    props.put("type", item.getType());
                } catch (JSONException | IllegalArgumentException ex1) {
                    Log.e("AssChildResFrag", ex1.getMessage() + "\n" + Log.getStackTraceString(ex1));
                }
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.resource.button.pressed", props);

            }
        });

        loadResources();


        // Reads colorPrimaryDark from the inflated view's theme, so the refresh spinner follows
        // the assistance theme when newInstance applied it.
        final TypedValue attr = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, attr, true);
        int color = attr.data;
        swipeRefreshLayout.setColorSchemeColors(color);


        // Refresh rebuilds from the same datas array; the list is emptied and the adapter notified
        // before loadResources appends again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                resourceAdapter.notifyDataSetChanged();
                loadResources();
            }
        });
        return view;
    }


}
