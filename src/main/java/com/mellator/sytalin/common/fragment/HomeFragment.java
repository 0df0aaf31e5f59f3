/*
 * Drives the app's home screen: a welcome web page, up to three chat sessions, travel bookings
 * grouped by locator, up to three incidents, an analysis-feed web page, and check-in, privacy and
 * resource buttons. Each onResume posts refresh, which hides the sections, empties the lists and
 * starts the loads. Outside medical mode, travel bookings lead to regions, then the incident feed,
 * then the analysis feed; chat sessions and the welcome page load on their own. The loaders share
 * noContentShown: any loader that finds content clears it, and the last step of the chain shows
 * the no-content text if it is still set. Designs, features and the privacy-popup flag arrive
 * through static fields set by newInstance and read in onCreateView, which derives medicalMode,
 * hasResources and hasChats from them.
 */
package com.mellator.sytalin.common.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.mellator.sytalin.common.adapters.ChatSessionsAdapter;
import com.mellator.sytalin.common.adapters.MyFeedIncidentsAdapter;
import com.mellator.sytalin.common.adapters.TravelSegmentsAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.ChatSession;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.TravelBooking;
import com.sytalin.sdk.TravelSegment;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends RootFragment {
    // static so that the instance returned by newInstance() can read them
    private static SytalinPro.Design[] designs;
    private static SytalinPro.Feature[] features;
    /**
     * Read only in onCreateView and never reset here, so while it stays true the privacy popup
     * opens every time the view is created.
     */
    private static boolean showPrivacyPopup;

    /**
     * Captured in onAttach and used by onResume and onDetach to recolour the status bar; it stays
     * null until the fragment is attached, and both of those methods check for that.
     */
    private Window window;

    private ChatSessionsAdapter chatSessionsAdapter;
    /**
     * The same list object is handed to ChatSessionsAdapter's constructor; loadChatSessions adds
     * to it and then calls notifyDataSetChanged, and refresh empties it before each reload.
     */
    private List<ChatSession> chatSessions = new ArrayList<>();

    private MyFeedIncidentsAdapter incidentsAdapter;
    /**
     * Handed to MyFeedIncidentsAdapter at construction and again through setData after each
     * incident load; holds at most three incidents per refresh.
     */
    private List<Incident> incidents = new ArrayList<>();

    private TravelSegmentsAdapter travelSegmentsAdapter;
    /**
     * Each inner list holds every segment that shares one locator, so the adapter shows one row
     * per booking locator; emptied by refresh before loadTravelBookings refills it.
     */
    private final List<List<TravelSegment>> travelSegmentGroups = new ArrayList<>();
    /**
     * Raw segments from the last successful booking load; may be null when the booking has none.
     */
    private TravelSegment[] travelSegments;
    /**
     * Kept so a tapped travel row can pass the whole booking, together with the tapped segment, to
     * TravelBookingFragment.
     */
    private TravelBooking travelBooking;


    /**
     * Set to true by refresh and set to false by any loader that finds content; only
     * loadAnalysisFeed reads it, to decide whether to show no_content.
     */
    private Boolean noContentShown = true;

    /**
     * Set in onCreateView when a MODE design carries "medicalpoi" or "medicalpoialerts"; in that
     * mode refresh shows only the welcome page and the optional resource button.
     */
    private boolean medicalMode = false;
    private boolean hasResources = false;
    private boolean hasChats = false;

    /**
     * Created anew in each onResume on the main thread; onDetach removes the pending refresh from
     * the handler created last.
     */
    private Handler handler = null;
    /**
     * Posted rather than called directly, so refresh runs from the main message queue after
     * onResume has returned.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @BindView(R.id.messages)
    LinearLayout messages;

    @BindView(R.id.recyclerChatSessionView)
    RecyclerView recyclerChatSessionView;

    @BindView(R.id.recent_alerts)
    LinearLayout recent_alerts;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.travelbookings)
    LinearLayout travelbookings;

    @BindView(R.id.recyclerTravelView)
    RecyclerView recyclerTravelView;

    @BindView(R.id.checkin_button)
    Button checkin_button;
    @BindView(R.id.privacy_button)
    Button privacy_button;
    @BindView(R.id.assistance_resource_button)
    Button assistance_resource_button;

    @BindView(R.id.mWebViewWelcomePage)
    WebView mWebViewWelcomePage;

    @BindView(R.id.upcoming_travelbooking_header)
    TextView upcoming_travelbooking_header;

    @BindView(R.id.analysisFeed)
    LinearLayout analysisFeed;
    @BindView(R.id.mWebViewAnalysisFeed)
    WebView mWebViewAnalysisFeed;
    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.welcome_hero)
    ImageView welcome_hero;
    @BindView(R.id.home_background_img)
    ImageView home_background_img;

    /**
     * One instance is attached to each of the two web views, so errorCode belongs to a single
     * view; the error callbacks store a code that onPageFinished then uses to show or hide that
     * view.
     */
    class HomeWebViewClient extends WebViewClient {
        /**
         * Zero means no error was recorded for the current load; any other value makes the next
         * onPageFinished hide the view and reset this back to zero.
         */
        int errorCode = 0;

        /**
         * Plays the slide-in-from-top animation on the given view; a null view is ignored.
         */
        private void animateIn(WebView view) {
            if (view != null) {
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_slide_in_top);

                view.startAnimation(animation);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // With no error, the welcome view slides in and becomes visible, while for the
            // analysis feed its surrounding container is made visible; after an error the same
            // targets are set to GONE instead.
            if (errorCode == 0) {
                if (view == mWebViewWelcomePage) {
                    animateIn(mWebViewWelcomePage);

                    mWebViewWelcomePage.setVisibility(View.VISIBLE);
                } else if (view == mWebViewAnalysisFeed) {
                    analysisFeed.setVisibility(View.VISIBLE);
                }
            } else {
                // Reset before hiding so the next load of this view starts without a stale error
                // code.
                errorCode = 0;

                if (view == mWebViewWelcomePage) {
                    mWebViewWelcomePage.setVisibility(View.GONE);
                } else if (view == mWebViewAnalysisFeed) {
                    analysisFeed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int error_code, String description, String failingUrl) {
            // this gets called before onPageFinished
            errorCode = error_code; // save for later
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;

            // Matches ".pdf" anywhere in the URL, including a path segment or the query string,
            // not only at the end.
            if (url.contains(".pdf")) {
                final Uri uri = Uri.parse(url);

                // startActivity throws when no installed app accepts the URI with type
                // application/pdf; the catch then retries with a modified URI.
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);

                    return true;
                } catch (Exception e) {
                    // Second attempt: every occurrence of "https" in the URL is replaced by "http"
                    // and the PDF viewer intent is sent again.
                    final Uri uriHttp = Uri.parse(url.replace("https", "http"));

                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uriHttp, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                        return true;
                    } catch (Exception e2) {
                        // No PDF viewer found, let the user choose an app for the link
                        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
                        final String pdfIntentTitle = getString(R.string.subscription_metadata_pdf_button_text);

                        // The chooser is not started here; it is left in intent and started by the
                        // shared startActivity call at the end of the method.
                        intent = Intent.createChooser(pdfIntent, pdfIntentTitle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            } else if (URLUtil.isNetworkUrl(url)) {
                // Only links tapped inside the analysis feed are reported, as the "indepth.open"
                // event with the URL as its property.
                if (view == mWebViewAnalysisFeed) {
                    JSONObject properties = new JSONObject();
                    try {
                        // If put fails, the error is logged and the event is still sent with an
                        // empty properties object.
                        properties.put("url", url);
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.e("HomeFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }

                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "indepth.open", properties);
                }

                // Start WebView Activity to open the url in a WebView
                intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                // NEW_TASK is set because the intent is built with the application context rather
                // than the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LAUNCH_URL", url);
            } else {
                // Start Intent View action to open url in external application outside the WebView (probably a browser)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // Starts whichever intent the branch above produced: the PDF chooser, the in-app web
            // view or the external view.
            startActivity(intent);

            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Variant used on Android N and later; it repeats the legacy overload's logic on the
            // request's URL, so any change to one branch has to be made in both overloads to keep
            // behaviour the same across versions.
            String url = request.getUrl().toString();
            Intent intent;

            if (url.contains(".pdf")) {
                final Uri uri = Uri.parse(url);

                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);

                    return true;
                } catch (Exception e) {
                    // As in the legacy overload, every "https" in the URL becomes "http" before
                    // the second viewer attempt.
                    final Uri uriHttp = Uri.parse(url.replace("https", "http"));

                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uriHttp, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                        return true;
                    } catch (Exception e2) {
                        // No PDF viewer found, let the user choose an app for the link
                        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
                        final String pdfIntentTitle = getString(R.string.subscription_metadata_pdf_button_text);

                        // Falls through to startActivity below, which opens the chooser with the
                        // original URI.
                        intent = Intent.createChooser(pdfIntent, pdfIntentTitle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            } else if (URLUtil.isNetworkUrl(url)) {
                // Tapping a link in the analysis feed is reported as "indepth.open" before the
                // in-app web view opens.
                if (view == mWebViewAnalysisFeed) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("url", url);
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.e("HomeFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
                    }

                    Sytalin.addAnalytics(getActivity().getApplicationContext(), "indepth.open", properties);
                }

                // Start WebView Activity to open the url in a WebView
                intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LAUNCH_URL", url);
            } else {
                // Start Intent View action to open url in external application outside the WebView (probably a browser)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
            }

            startActivity(intent);

            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // this gets called before onPageFinished
            errorCode = error.getErrorCode(); // save for later
        }
    }

    /**
     * First step of the non-medical load chain. Whether the booking call succeeds or fails, it
     * goes on to loadRegions, so the incident feed and analysis feed load in both cases.
     */
    private void loadTravelBookings() {
        Sytalin.getTravelBooking(getActivity()).done(new DoneCallback<TravelBooking>() {
            @Override
            public void onDone(TravelBooking travelBooking) {
                HomeFragment.this.travelBooking = travelBooking;
                // A booking without segments leaves travelSegments null; grouping is then skipped
                // and the section is hidden below.
                HomeFragment.this.travelSegments = travelBooking.getTravelSegments();

                if (travelSegments != null) {
                    // Builds one group per distinct locator, in order of first appearance.
                    // Example: segments A1 and A2 with locator L1 and B1 with locator L2 give [A1,
                    // A2] then [B1]; when the loop reaches A2, L1 is already grouped, so A2 is
                    // skipped.
                    for (TravelSegment segment : travelSegments) {
                        boolean dupe = false;

                        // Scans every existing group for the locator; the break leaves only the
                        // inner loop, and the outer loop just keeps scanning with dupe already
                        // true.
                        for (int i = 0; i < travelSegmentGroups.size(); i++) {
                            for (int j = 0; j < travelSegmentGroups.get(i).size(); j++) {
                                if (travelSegmentGroups.get(i).get(j).getLocator().equals(segment.getLocator())) {
                                    dupe = true;
                                    break;
                                }
                            }
                        }

                        // A segment whose travel type Utils rejects never starts a group, but a
                        // group started by a supported segment still collects every segment with
                        // that locator, whatever its type.
                        if (!Utils.getSupportedTravelType(segment.getTravelSegmentType())) {
                            dupe = true;
                        }

                        if (!dupe) {
                            List<TravelSegment> group = new ArrayList<>();

                            for (TravelSegment s : travelSegments) {
                                if (s.getLocator().equals(segment.getLocator())) {
                                    group.add(s);
                                }
                            }

                            travelSegmentGroups.add(group);
                        }
                    }
                }

                // No groups hides the section. Otherwise the header reads part1, the count, then
                // the single or multi string; with two groups that is part1 followed by " 2 " and
                // the multi text.
                if (travelSegmentGroups.size() < 1) {
                    travelbookings.setVisibility(View.GONE);
                } else {
                    if (travelSegmentGroups.size() == 1) {
                        upcoming_travelbooking_header.setText("");
                        upcoming_travelbooking_header.setText(R.string.upcoming_travelbooking_part1);
                        upcoming_travelbooking_header.append(" " + Integer.toString(travelSegmentGroups.size()));
                        upcoming_travelbooking_header.append(" " + getResources().getString(R.string.upcoming_travelbooking_single));
                    } else {
                        upcoming_travelbooking_header.setText("");
                        upcoming_travelbooking_header.setText(R.string.upcoming_travelbooking_part1);
                        upcoming_travelbooking_header.append(" " + Integer.toString(travelSegmentGroups.size()));
                        upcoming_travelbooking_header.append(" " + getResources().getString(R.string.upcoming_travelbooking_multi));
                    }

                    travelbookings.setVisibility(View.VISIBLE);

                    noContentShown = false;
                }

                // Called in both branches so the adapter redraws even after the list was emptied
                // by refresh.
                travelSegmentsAdapter.notifyDataSetChanged();

                loadRegions(); // load sytalin regions
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                travelbookings.setVisibility(View.GONE);

                loadRegions(); // load Sytalin regions
            }
        });
    }

    private void loadRegions() {
        // Fetches the region map and forwards it to loadIncidentFeed. A null or empty map and a
        // failed call both pass null, so the incident feed always loads.
        Sytalin.getAvailableRegions(getActivity(), "use_configuration_language").done(new DoneCallback<LinkedHashMap<String, String>>() {
            @Override
            public void onDone(LinkedHashMap<String, String> regions) {
                if (regions != null && regions.size() > 0) {
                    loadIncidentFeed(regions);  // pass configured Sytalin regions
                } else {
                    loadIncidentFeed(null); // load without Sytalin regions
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                loadIncidentFeed(null);  // load without Sytalin regions
            }
        });
    }

    private void loadChatSessions() {
        // Runs only when the CHATS feature is present and medical mode is off. It runs alongside
        // the travel, region and incident chain, so it clears noContentShown before the analysis
        // feed checks it only if it finishes first.
        Sytalin.getAvailableChatSessions(getContext()).done(new DoneCallback<ChatSession[]>() {
            @Override
            public void onDone(ChatSession[] chatSessions) {
                if (chatSessions != null) {
                    // The condition i <= 2 admits indices 0, 1 and 2, so five returned sessions
                    // give three rows and one session gives one row.
                    for (int i = 0; i < chatSessions.length && i <= 2; i++) { // we only show at most 3 chat sessions on the Home page.
                        HomeFragment.this.chatSessions.add(chatSessions[i]);
                    }
                }

                if (HomeFragment.this.chatSessions.size() < 1) {
                    messages.setVisibility(View.GONE);
                } else {
                    messages.setVisibility(View.VISIBLE);
                    noContentShown = false;
                }

                chatSessionsAdapter.notifyDataSetChanged();
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                // On failure the section is hidden; the list stays empty from refresh, so the
                // adapter has nothing to show.
                messages.setVisibility(View.GONE);
            }
        });
    }

    private void loadAnalysisFeed() {
        // Last step of the chain: it loads the feed's HTML and then, whether the load succeeds or
        // fails, shows no_content if no loader found content.
        Sytalin.getAnalysisFeed(getContext()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String analysisFeed) {
                if (analysisFeed != null && analysisFeed.length() > 0) {
                    try {
                        mWebViewAnalysisFeed.loadDataWithBaseURL("file:///android_res/", analysisFeed, "text/html", "UTF-8", "");

                        // Only reached if loadDataWithBaseURL did not throw; a swallowed exception
                        // leaves noContentShown as it was.
                        noContentShown = false;
                    } catch (Exception e) {
                    }
                } else {
                    Log.e("HomeFragment", "Sytalin getAnalysisFeed is null or length = 0");
                }

                if (noContentShown) {
                    no_content.setVisibility(View.VISIBLE);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                Log.e("HomeFragment", "Sytalin failed to getAnalysisFeed " + error.getMessage(getContext()));
                if (noContentShown) {
                    no_content.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called only from refresh in medical mode; the button appears only when the RESOURCES feature
     * was found in onCreateView.
     */
    private void showResourceButton() {
        if (hasResources) {
            assistance_resource_button.setVisibility(View.VISIBLE);
        }
    }

    private void loadConfiguration(final Context context) {
        // Reached from setTrackLock when the tracking preferences are not stored yet. It writes
        // all three preferences and then calls setTrackLock again, which now finds them and picks
        // the icon.
        Sytalin.getConfiguration(context).done(new DoneCallback<Configuration>() {
            @Override
            public void onDone(Configuration configuration) {
                // Save the Sytalin Service enabled status and the Tracking Accuracy Method to prefs
                Utils.saveBooleanToPref(context, getString(R.string.service_key), configuration.mServiceEnabled);

                // Example: a PRECISE tracking method stores true under exact_positioning_key and
                // the string "PRECISE" under tracking_method_key.
                Boolean isExactPositioningOn = configuration.mTrackingMethod.equals(Configuration.TrackingMethod.PRECISE);
                Utils.saveBooleanToPref(context, getString(R.string.exact_positioning_key), isExactPositioningOn);

                Utils.saveStringToPref(context, getString(R.string.tracking_method_key), configuration.mTrackingMethod.name());

                setTrackLock(context);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                // A failure is only logged: no preference is written, the privacy icon stays as
                // laid out, and the next setTrackLock call tries again.
                Log.e("Sytalin", "getConfiguration: " + error.getMessage(context));
            }
        });
    }

    /**
     * Marks the incident read locally and redraws the list before calling syncFeedback, so the
     * read state shows before the sync completes.
     */
    private void markIncidentRead(Context context, Incident incident) {
        incident.getFeedback(context).setIsRead(true);
        incidentsAdapter.notifyDataSetChanged();
        incident.syncFeedback(context);
    }

    /**
     * Gives the adapter the last known location and the translated regions, or null, before
     * fetching incidents, so the rows it draws from the new data use both.
     */
    private void loadIncidentFeed(LinkedHashMap<String, String> regions) {
        incidentsAdapter.setCurrentLocation(Utils.getLastKnownLocation(getActivity())); // update current location
        incidentsAdapter.setTranslatedRegions(regions); // update translated regions

        Sytalin.getIncidentFeed(getContext()).done(new DoneCallback<Incident[]>() {
            @Override
            public void onDone(Incident[] incidents) {
                if (incidents != null) {
                    // Same cap as for chats: indices 0 to 2, so at most three incidents appear on
                    // the home page.
                    for (int i = 0; i < incidents.length && i <= 2; i++) {
                        HomeFragment.this.incidents.add(incidents[i]);
                    }
                }

                if (HomeFragment.this.incidents.size() < 1) {
                    recent_alerts.setVisibility(View.GONE);
                } else {
                    recent_alerts.setVisibility(View.VISIBLE);
                    noContentShown = false;
                }

                // The adapter gets the refilled list whether or not it is empty, and either way
                // the chain continues to loadAnalysisFeed.
                incidentsAdapter.setData(HomeFragment.this.incidents);

                loadAnalysisFeed();
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                recent_alerts.setVisibility(View.GONE);

                // A failed incident fetch still continues the chain, so the no-content check in
                // loadAnalysisFeed always runs outside medical mode.
                loadAnalysisFeed();
            }
        });
    }

    // Store the designs and features in static variables when instantiating the class
    private void storeDesignsAndFeatures(SytalinPro.Design[] designs, SytalinPro.Feature[] features, boolean showPrivacyPopup) {
        // These fields are static, so every HomeFragment reads the values from the most recent
        // call, and a later call overwrites them for all instances.
        HomeFragment.designs = designs;
        HomeFragment.features = features;
        HomeFragment.showPrivacyPopup = showPrivacyPopup;
    }

    /**
     * Resets the shared state, reloads the welcome page and hides the list sections until their
     * loaders show them again. In medical mode nothing but the welcome page and the resource
     * button is loaded, so loadAnalysisFeed never runs and no_content is not shown through this
     * path.
     */
    private void refresh() {
        noContentShown = true;

        loadWelcomePage();
        messages.setVisibility(View.GONE);
        travelbookings.setVisibility(View.GONE);
        recent_alerts.setVisibility(View.GONE);

        // Clear the chat session list and re-load it.
        if (chatSessions.size() > 0) {
            chatSessions.clear();
        }

        // Clear the incident list and re-load it.
        if (incidents.size() > 0) {
            incidents.clear();
        }

        // Clear the travel list and re-load it.
        if (travelSegmentGroups != null) {
            if (travelSegmentGroups.size() > 0) {
                travelSegmentGroups.clear();
            }
        }

        // Medical mode skips chats, travel bookings and the whole region, incident and
        // analysis-feed chain; outside it the resource button is forced hidden.
        if (medicalMode) {
            showResourceButton();
        } else {
            assistance_resource_button.setVisibility(View.GONE);

            if (hasChats) {
                loadChatSessions();
            }

            loadTravelBookings();
        }
    }

    private void loadWelcomePage() {
        // Only loads the HTML; whether the welcome view becomes visible is decided later by
        // HomeWebViewClient.onPageFinished, which slides it in or keeps it hidden after an error.
        Sytalin.getWelcomePage(getActivity()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String welcomePage) {
                if (welcomePage != null) {
                    try {
                        // The same resource base as the analysis feed; exceptions from the load
                        // are swallowed and leave the view hidden.
                        mWebViewWelcomePage.loadDataWithBaseURL("file:///android_res/", welcomePage, "text/html", "UTF-8", "");
                    } catch (Exception e) {
                    }
                } else {
                    Log.e("HomeFragment", "Sytalin getWelcomePage is null");
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                Log.e("HomeFragment", "Sytalin failed to getWelcomePage " + error.getMessage(getActivity()));
            }
        });
    }

    /**
     * Wires the check-in button; called once from onCreateView after the views are bound.
     */
    public void addListenerOnCheckinButton() {
        checkin_button.setOnClickListener(new View.OnClickListener() {

            @Override
            // in order to prevent double press, we disable the button for 500 milisec
            public void onClick(View v) {

                // Disabling, making unclickable and dimming to 0.2 alpha together give a visible
                // cue; postDelayed restores all three after 500 ms through the button's own
                // message queue.
                checkin_button.setEnabled(false);
                checkin_button.setClickable(false);
                checkin_button.setAlpha(0.2f);
                checkin_button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkin_button.setEnabled(true);
                        checkin_button.setClickable(true);
                        checkin_button.setAlpha(1f);
                    }
                }, 500);

                // Nothing happens unless SignedInActivity confirms location access and the
                // service. Online, the position is sent over the network, and on success an
                // analytics event is logged and a confirmation dialog shown; offline, the SMS
                // dialog is offered instead.
                if (SignedInActivity.checkLocationAndService(getActivity().getSupportFragmentManager(), getActivity(), true)) {
                    if (Utils.isOnline(getActivity())) {
                        Sytalin.sendPositionByNetwork(getContext(), false).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                Sytalin.addAnalytics(getActivity().getApplicationContext(), "home.reportlocation.pressed", new JSONObject());
                                setInfoDialog(getString(R.string.home_checkin_old_button), getString(R.string.home_checkin_done));
                            }
                        }).fail(new FailCallback<Sytalin.Error>() {
                            @Override
                            public void onFail(Sytalin.Error error) {
                                setErrorDialog(error.getMessage(getActivity()));
                            }
                        });
                    } else {
                        sendPositionBySMSDialog();
                    }
                }
            }
        });
    }

    /**
     * Wires the privacy button with the same 500 ms double-press guard as check-in.
     */
    public void addListenerOnPrivacyButton() {
        privacy_button.setOnClickListener(new View.OnClickListener() {

            @Override
            // in order to prevent double press, we disable the button for 500 milisec
            public void onClick(View v) {

                privacy_button.setEnabled(false);
                privacy_button.setClickable(false);
                privacy_button.setAlpha(0.2f);
                privacy_button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        privacy_button.setEnabled(true);
                        privacy_button.setClickable(true);
                        privacy_button.setAlpha(1f);
                    }
                }, 500);

                PrivacyPopupFragment ppf = new PrivacyPopupFragment();
                ppf.setCancelable(true);
                // The tag passed is ppf.getTag(), which a fragment that has not been added yet
                // returns as null.
                ppf.show(getActivity().getSupportFragmentManager(), ppf.getTag());
            }
        });
    }

    /**
     * Requires the hosting activity to be a SignedInActivity, because the click handler casts
     * getActivity() to it.
     */
    public void addListenerOnResourceButton() {
        assistance_resource_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignedInActivity) getActivity()).selectAssistanceItem(true);
            }
        });
    }

    /**
     * Instance method that returns a new fragment; the arguments travel through the static fields
     * rather than fragment arguments, and the returned fragment reads them in onCreateView.
     */
    public HomeFragment newInstance(SytalinPro.Design[] designs, SytalinPro.Feature[] features, boolean showPrivacyPopup) {
        HomeFragment fragment = new HomeFragment();

        // Store the designs and features in static variables
        storeDesignsAndFeatures(designs, features, showPrivacyPopup);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // switch status bar images to dark or light, based on values set in .xml
        window = activity.getWindow();

        // use the home status bar color in the home screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the bar takes the home colour; from M the status_bar_icons_tint_dark
            // integer decides: 1 gives dark icons on lightStatusBarColor, and any other value
            // clears the UI flags and keeps the home colour.
            window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // dark status bar icons for light status bar
                window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
            } else {
                // Passing 0 clears every system UI visibility flag on the decor view, not only the
                // light-status-bar flag.
                decorView.setSystemUiVisibility(0); // white status bar icons for dark status bar
                window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor)); // set color in case switching between light / dark settings
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, hides every content section, applies designs and features, configures
        // both web views, wires the buttons and builds the three adapters. Content is loaded only
        // later, by the refresh posted from onResume.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ButterKnife.bind(this, view);

        // Everything starts hidden so that only sections whose loaders find data, or whose pages
        // finish without error, become visible.
        mWebViewWelcomePage.setVisibility(View.GONE);
        messages.setVisibility(View.GONE);
        travelbookings.setVisibility(View.GONE);
        recent_alerts.setVisibility(View.GONE);
        analysisFeed.setVisibility(View.GONE);
        assistance_resource_button.setVisibility(View.GONE);

        // Sets the privacy icon from stored preferences, or triggers a configuration load that
        // sets it once the preferences are written.
        setTrackLock(view.getContext());

        // A TOPLOGO design replaces the hero image only while the disable_cobranding resource is
        // 0. A MODE design with "medicalpoi" turns on medical mode and hides the privacy and
        // check-in buttons, while "medicalpoialerts" turns on medical mode and keeps both buttons.
        if (designs != null) {
            for (SytalinPro.Design design : designs) {
                Log.d("HomeFragment", design.toString());

                if (getResources().getInteger(R.integer.disable_cobranding) == 0) {
                    if (design.mDesignType == SytalinPro.DesignType.TOPLOGO) {
                        // Guards against a null or empty image array and a null first bitmap
                        // before using the first image.
                        if (design.getImages() != null && design.getImages().length > 0 && design.mImages[0] != null) {
                            welcome_hero.setImageBitmap(design.mImages[0]);
                        }
                    }
                }
                if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoi")) {
                    medicalMode = true;

                    privacy_button.setVisibility(View.GONE);
                    checkin_button.setVisibility(View.GONE);
                }
                if (design.mDesignType == SytalinPro.DesignType.MODE && design.getDataString() != null && design.getDataString().equals("medicalpoialerts")) {
                    medicalMode = true;
                }
            }
        }

        // Both flags only ever turn on here; they decide whether the resource button can appear
        // and whether refresh loads chats.
        if (features != null) {
            for (SytalinPro.Feature feature : features) {
                Log.d("HomeFragment", feature.toString());
                if (feature.mFeature == SytalinPro.FeatureType.RESOURCES) {
                    hasResources = true;
                }
                if (feature.mFeature == SytalinPro.FeatureType.CHATS) {
                    hasChats = true;
                }
            }
        }

        if (medicalMode) {
            home_background_img.setImageResource(R.drawable.home_background);
        }

        // Both web views get the same setup: no scrollbars, JavaScript, DOM storage and file
        // access enabled, images loaded automatically, and a cleared cache.
        mWebViewWelcomePage.setScrollbarFadingEnabled(true);
        mWebViewWelcomePage.setVerticalScrollBarEnabled(false);
        mWebViewWelcomePage.setHorizontalScrollBarEnabled(false);
        WebSettings websettings = mWebViewWelcomePage.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setAllowFileAccess(true);
        websettings.setLoadsImagesAutomatically(true);

        // WebView's cache is shared across the application, so clearing it here also affects the
        // other web view and any other WebView in the app.
        mWebViewWelcomePage.clearCache(true);
        mWebViewWelcomePage.setWebViewClient(new HomeWebViewClient());
        mWebViewWelcomePage.setBackgroundColor(0x00000000); // set transparent background during page load

        mWebViewAnalysisFeed.setScrollbarFadingEnabled(true);
        mWebViewAnalysisFeed.setVerticalScrollBarEnabled(false);
        mWebViewAnalysisFeed.setHorizontalScrollBarEnabled(false);
        WebSettings analysisfeedsettings = mWebViewAnalysisFeed.getSettings();
        analysisfeedsettings.setJavaScriptEnabled(true);
        analysisfeedsettings.setDomStorageEnabled(true);
        analysisfeedsettings.setAllowFileAccess(true);
        analysisfeedsettings.setLoadsImagesAutomatically(true);

        mWebViewAnalysisFeed.clearCache(true);
        // A separate client instance per view keeps each view's errorCode apart from the other's.
        mWebViewAnalysisFeed.setWebViewClient(new HomeWebViewClient());

        addListenerOnPrivacyButton();
        addListenerOnCheckinButton();
        addListenerOnResourceButton();

        chatSessionsAdapter = new ChatSessionsAdapter(view.getContext(), chatSessions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerChatSessionView.setLayoutManager(layoutManager);
        // Removing the item animator means rows do not animate when a list is emptied and refilled
        // on every refresh.
        recyclerChatSessionView.setItemAnimator(null);
        recyclerChatSessionView.setAdapter(chatSessionsAdapter);
        chatSessionsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View v, int position) {
                ChatSession chatSession = chatSessionsAdapter.getItem(position);

                // Only http(s) chat URLs open, in WebViewActivity with a refresh control and the
                // chat title; other URLs are ignored.
                if (URLUtil.isNetworkUrl(chatSession.getUrl().toString())) {
                    // Start WebView Activity to open the Chat URL in a full screen WebView (part of the app)
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("LAUNCH_URL", chatSession.getUrl().toString());
                    intent.putExtra("SHOW_REFRESH", 1);
                    intent.putExtra("TOOLBAR_TITLE", getString(R.string.chat_title));

                    startActivity(intent);
                }
            }
        });

        incidentsAdapter = new MyFeedIncidentsAdapter(view.getContext(), null, incidents);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(incidentsAdapter);
        incidentsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View v, int position) {
                // The incident is marked read before the dialog opens; the AlertFragment is shown
                // once getCurrentRegion settles, whether it succeeds or fails.
                final Incident incident = incidentsAdapter.getItem(position);
                final Context appContext = getActivity().getApplicationContext();
                markIncidentRead(appContext, incident);

                Sytalin.getCurrentRegion(appContext).done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String regionName) {
                        // show the incident details
                        AlertFragment alertFragment = new AlertFragment();

                        alertFragment
                                .newInstance(incident)
                                .show(getActivity().getSupportFragmentManager(), "alert");
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // show the incident details
                        AlertFragment alertFragment = new AlertFragment();

                        alertFragment
                                .newInstance(incident)
                                .show(getActivity().getSupportFragmentManager(), "alert");
                    }
                });
            }
        });

        travelSegmentsAdapter = new TravelSegmentsAdapter(view.getContext(), travelSegmentGroups);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerTravelView.setLayoutManager(layoutManager);
        recyclerTravelView.setItemAnimator(null);
        recyclerTravelView.setAdapter(travelSegmentsAdapter);
        travelSegmentsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View v, int position) {
                // The tapped group's segment and the booking from the last successful load go to
                // TravelBookingFragment once getCurrentRegion settles, on success or failure.
                final TravelSegment segment = travelSegmentsAdapter.getItem(position);
                final Context appContext = getActivity().getApplicationContext();

                Sytalin.getCurrentRegion(appContext).done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String regionName) {
                        TravelBookingFragment travelBookingDetailsDialog = new TravelBookingFragment();
                        travelBookingDetailsDialog.newInstance(HomeFragment.this.travelBooking, segment).show(getActivity().getSupportFragmentManager(), "travel"); // feed in latest Sytalin Travel
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        TravelBookingFragment travelBookingDetailsDialog = new TravelBookingFragment();
                        travelBookingDetailsDialog.newInstance(HomeFragment.this.travelBooking, segment).show(getActivity().getSupportFragmentManager(), "travel"); // feed in latest Sytalin Travel
                    }
                });
            }
        });

        // Uses the static flag set by newInstance, so the popup opens on each view creation while
        // that flag is true.
        if (showPrivacyPopup) {
            PrivacyPopupFragment ppf = new PrivacyPopupFragment();
            ppf.setCancelable(true);
            ppf.show(getActivity().getSupportFragmentManager(), ppf.getTag());
        }

        return view;
    }

    @Override
    public void onDetach() {
        // Stops any refresh that has not run yet, then returns the status bar to the theme's
        // default colour and clears the icon flags.
        super.onDetach();
        if (handler != null) {
            // Stop the refresh
            handler.removeCallbacks(refreshRunnable);
        }

        // set the status bar to current colors from app theme
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue value = new TypedValue();
                // With resolveRefs true, value.data holds the resolved colour of
                // defaultStatusBarColor, which is then applied as the bar colour.
                getActivity().getTheme().resolveAttribute(R.attr.defaultStatusBarColor, value, true);
                int sbcolor = value.data;
                window.setStatusBarColor(sbcolor); // default color from app theme
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(0); // white status bar icons for dark status bar
            }
        }
    }

    @Override
    public void onResume() {
        // Reapplies the home status bar styling, using the same rules as onAttach, then posts a
        // fresh refresh, so every return to this screen reloads all of its content.
        super.onResume();
        // set the home status bar background color as we launch HOME
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                // set status bar items to either LIGHT or DARK, based on the status_bar_icons_tint_dark resource
                if (getResources().getInteger(R.integer.status_bar_icons_tint_dark) == 1) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // dark status bar icons for light status bar
                    window.setStatusBarColor(getResources().getColor(R.color.lightStatusBarColor));
                } else {
                    decorView.setSystemUiVisibility(0); // white status bar icons for dark status bar
                    window.setStatusBarColor(getResources().getColor(R.color.homeStatusBarColor)); // set color in case switching between light / dark settings
                }
            }
        }

        // A new handler is created on each resume; onDetach removes the posted refresh only from
        // the handler created last.
        handler = new Handler();
        // refresh the content
        handler.post(refreshRunnable);
    }

    /**
     * Uses the stored preferences when all three keys exist; otherwise loadConfiguration fetches
     * and stores them and then calls back here. The recursion ends because the callback writes
     * every key before calling back. Preferences are read through getActivity(), so the fragment
     * must still be attached when this runs.
     */
    public void setTrackLock(Context context) {
        // Set the Privacy button to the respective value based on the tracking accuracy level

        // First we try to read our own enabled status stored locally.
        // If it has not been set yet, we instead load the configuration and look at the tracking accuracy from there instead.
        if (Utils.existsInPref(getActivity().getApplicationContext(), getString(R.string.service_key)) && Utils.existsInPref(getActivity().getApplicationContext(), getString(R.string.exact_positioning_key)) && Utils.existsInPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key))) {
            Drawable icon;
            // Service disabled wins over any tracking method. Example: service enabled with "CITY"
            // stored fails the first test and picks the light blue icon; an unrecognised method
            // name falls through to grey.
            if (!Utils.getBooleanFromPref(getActivity().getApplicationContext(), getString(R.string.service_key)) || Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.DISABLED.name())) { // IF Service is DISABLED or the Tracking Method is DISABLED -> show red icon
                icon = context.getResources().getDrawable(R.drawable.privacy_button_red_icon);
            } else if (Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.COUNTRY.name())) { // IF tracking method is COUNTRY -> show dark grey icon
                icon = context.getResources().getDrawable(R.drawable.privacy_button_dark_grey_icon);
            } else if (Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.SUBREGION.name())) { // IF tracking method is SUBREGION -> show grey icon
                icon = context.getResources().getDrawable(R.drawable.privacy_button_grey_icon);
            } else if (Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.CITY.name())) { // IF tracking method is CITY -> show light blue icon
                icon = context.getResources().getDrawable(R.drawable.privacy_button_light_blue_icon);
            } else if (Utils.getStringFromPref(getActivity().getApplicationContext(), getString(R.string.tracking_method_key)).equals(Configuration.TrackingMethod.PRECISE.name())) { // IF tracking method is PRECISE -> show blue icon
                icon = context.getResources().getDrawable(R.drawable.privacy_button_blue_icon);
            } else { // ELSE show grey icon as default
                icon = context.getResources().getDrawable(R.drawable.privacy_button_grey_icon);
            }

            // The chosen icon goes in the button's left compound drawable slot at its intrinsic
            // size, with the other three slots cleared.
            privacy_button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        } else {
            // the values have not been stored locally yet. Load the tracking method from the configuration.
            loadConfiguration(context);
        }
    }
}
