/*
 * Shows a titled grid of feature tiles and sends each tap to the matching screen or link.
 * newInstance hands over the parent fragment, a title and three collections: a feature map,
 * display titles and icon resource ids. onCreateView builds FeatureAdapter from these, and the
 * adapter turns a grid position into a feature using the map's insertion order. Most taps close
 * the parent through closeParent, log an analytics event, change the SignedInActivity selection
 * and replace the main content container with a new fragment. eLearning first chains two
 * asynchronous SDK calls, for a token and then a portal URL, before opening a web view. Link
 * features read their map value as JSON holding a title and a URL, and send PDFs to an external
 * viewer.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.activities.WebViewActivity;
import com.sytalin.sdk.ApiToken;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.net.URL;
import java.util.LinkedHashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildFragment extends RootFragment {

    /**
     * The order in which features were inserted fixes which feature each grid position selects;
     * for LINK1 to LINK5 the value is a JSON string that must have a "url" field and may have a
     * "description" field.
     */
    private LinkedHashMap<SytalinPro.FeatureType, String> features = null;
    /**
     * Titles and icon resource ids are matched to each other by index; the grid's item count comes
     * from the titles alone, so the icons array needs at least as many entries.
     */
    private String[] featureTitles = null;
    private Integer[] featureIcons = null;

    @BindView(R.id.grid_title) TextView grid_title;
    @BindView(R.id.gridView) GridView gridView;

    private FeatureAdapter featureAdapter;

    /**
     * Closed through closeParent before most navigations; it may be null, so every use of it is
     * guarded.
     */
    private MoreFragment parentFragment = null;

    private String title;

    public MoreChildFragment() {
    }

    /**
     * A null argument leaves its field at the null default; with a null feature map the grid still
     * shows tiles from the titles, but every tap resolves to no feature and does nothing.
     */
    private void initialize(final MoreFragment fm,
                            final String t,
                            LinkedHashMap<SytalinPro.FeatureType, String> f,
                            String[] ft,
                            Integer[] fi) {
        parentFragment = fm;
        title = t;
        if (f != null) {
            features = f;
        }
        if (ft != null) {
            featureTitles = ft;
        }
        if (fi != null) {
            featureIcons = fi;
        }
    }

    /**
     * The values live only in fields, not in the arguments Bundle, so an instance created through
     * the empty constructor starts with a null title and null collections.
     */
    public static MoreChildFragment newInstance(final MoreFragment fm,
                                                final String t,
                                                LinkedHashMap<SytalinPro.FeatureType, String> f,
                                                String[] ft,
                                                Integer[] fi) {
        MoreChildFragment fragment = new MoreChildFragment();

        fragment.initialize(fm, t, f, ft, fi);
        return fragment;
    }

    /**
     * Shows progress, then asks for an API token and only after that for the eLearning portal URL;
     * a failure at either step hides the progress and shows the error message in a dialog.
     */
    private void openElearning() {

        showProgressDialog(true);
        Sytalin.getApiToken(this.getActivity()).done(new DoneCallback<ApiToken>() {
            public void onTokenReady(final ApiToken token) {
                // Callbacks can arrive after the fragment has left its activity; returning here
                // avoids dereferencing a null activity below.
                if (getActivity() == null) {
                    return;
                }
                Sytalin.getPortalUrl(getActivity(), Sytalin.PortalUrlType.ELEARNING)
                        .done(new DoneCallback<URL>() {
                            public void launchElearningUrl(URL url) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // WebViewActivity gets the portal URL, the token string and the
                                // getTime() value of the token's expiration timestamp as extras.
                                Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);

                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("LAUNCH_URL", url.toString());
                                i.putExtra("TOKEN_EXPIRATION", token.getExpirationTimestamp().getTime());
                                i.putExtra("TOKEN", token.getToken());

                                startActivity(i);

                                // Progress is hidden and the parent closed only after the web view
                                // has been started.
                                showProgressDialog(false);
                                if (parentFragment != null) {
                                    parentFragment.closeParent();
                                }
                            }

                            @Override
                            public void onDone(URL result) {
                                launchElearningUrl(result);
                            }

                        }).fail(new FailCallback<Sytalin.Error>() {
                    // A failure to get the portal URL is handled the same way as a token failure.
                    public void onPortalError(Sytalin.Error error) {
                        showProgressDialog(false);
                        setErrorDialog(error.getMessage(getActivity()));
                    }

                    @Override
                    public void onFail(Sytalin.Error result) {
                        onPortalError(result);
                    }
                });
            }

            @Override
            public void onDone(ApiToken result) {
                onTokenReady(result);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            public void onPortalError(Sytalin.Error error) {
                showProgressDialog(false);
                setErrorDialog(error.getMessage(getActivity()));
            }

            @Override
            public void onFail(Sytalin.Error result) {
                onPortalError(result);
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View thisView = inflater.inflate(R.layout.fragment_more_child,
                container, false);

        // Binding must run before grid_title and gridView are used, or both fields are still null.
        ButterKnife.bind(this, thisView);


        grid_title.setText(title);

        // The adapter is rebuilt every time the view is created, from whatever the fields hold at
        // that moment.
        featureAdapter = new FeatureAdapter(getActivity(), features, featureTitles, featureIcons);
        gridView.setAdapter(featureAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returns null when there is no feature map or the position is past the map's
                // size; the tap is then ignored.
                SytalinPro.FeatureType feature = featureAdapter.featureAt(i);
                if (feature != null) {
                    if (feature.equals(SytalinPro.FeatureType.TWOFAC)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        // Assumes the fragment is attached to a SignedInActivity; the cast just
                        // below throws ClassCastException under any other activity.
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "2fa.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        // Each navigation commits a fresh fragment instance into the main content
                        // container, replacing what was shown.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChild2FacAuthFragment().newInstance()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.LOGOUT)) {
                        // Logout neither closes the parent nor records analytics here.
                        logoutDialog();
                    } else if (feature.equals(SytalinPro.FeatureType.TRAVELBOOKING)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "travelbooking.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildTravelBookingsFragment()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.ALERTS)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        // Alerts switches the activity to its feed item instead of replacing the
                        // content fragment.
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "alert.local.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectFeedItem();
                    } else if (feature.equals(SytalinPro.FeatureType.CURRENCY)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "currency.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildCurrencyFragment()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.SETTINGS)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildSettingsFragment().newInstance(false, null, null)).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.PROFILE)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildProfileFragment().newInstance(false, null)).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.METHODOLOGY)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "riskassessmentmethodology.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new ThreatAssessmentMethodologyFragment().newInstance(false, null)).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.MEDICAL)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "medical.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildMedicalFragment().newInstance()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.SUPPORT)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "support.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildSupportFragment().newInstance()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.ELEARNING)) {
                        // The parent is not closed here; openElearning closes it only once the web
                        // view has actually been started.
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "elearning.open", new JSONObject());
                        openElearning();
                    } else if (feature.equals(SytalinPro.FeatureType.POI)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        // POI switches the activity to its POI item, with no fragment transaction.
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectPOIItem();
                    } else if (feature.equals(SytalinPro.FeatureType.CHATS)) {
                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "chats.open", new JSONObject());
                        ((SignedInActivity) getActivity()).selectMoreItem();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_mainactivty, new MoreChildMessagingFragment()).commit();
                    } else if (feature.equals(SytalinPro.FeatureType.TERMS)) {

                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }

                        // The terms are shown as a dialog tagged "terms", and no analytics event
                        // is logged.
                        new TermsOfUseFragment().newInstance(TermsOfUseFragment.DocumentType.EULA)
                                .show(getActivity().getSupportFragmentManager(), "terms");
                    } else if (feature.equals(SytalinPro.FeatureType.LINK1) ||
                            feature.equals(SytalinPro.FeatureType.LINK2) ||
                            feature.equals(SytalinPro.FeatureType.LINK3) ||
                            feature.equals(SytalinPro.FeatureType.LINK4) ||
                            feature.equals(SytalinPro.FeatureType.LINK5)) {

                        if (parentFragment != null) {
                            parentFragment.closeParent();
                        }

                        // A null or empty value means the tap only closes the parent.
                        String url = features.get(feature);

                        if (url != null && url.length() > 0) {
                            try {
                                Intent webIntent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // The value must parse as a JSON object, or the JSONException is
                                // caught below and only logged. For example,
                                // {"description":"Guide","url":"x/guide.pdf"} takes the PDF path,
                                // so the "Guide" title set on webIntent is never used.
                                JSONObject meta = new JSONObject(url);
                                if (meta.has("description")) {
                                    String description = meta.getString("description");
                                    if (description != null && description.length() > 0) {
                                        webIntent.putExtra("TOOLBAR_TITLE", description);
                                    }
                                }

                                if (meta.has("url")) {
                                    url = meta.getString("url");
                                    if (url != null && url.length() > 0) {
                                        // This is a substring test, so ".pdf" anywhere in the URL
                                        // counts, not only at the end.
                                        if (url.contains(".pdf")) {
                                            Uri uri = Uri.parse(url);
                                            try {
                                                // startActivity throws when no app handles a PDF at
                                                // this URI, which sends control into the catch
                                                // block.
                                                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                                myIntent.setDataAndType(uri, "application/pdf");
                                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(myIntent);
                                            } catch (Exception e) {

                                                Uri httpUri = Uri.parse(url.replace("https", "http"));
                                                try {
                                                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                                    myIntent.setDataAndType(httpUri, "application/pdf");
                                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(myIntent);
                                                } catch (Exception ez) {
                                                    // The last fallback offers a chooser for a plain
                                                    // VIEW intent on the original URI, with no MIME
                                                    // type, titled by a string resource.
                                                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri),
                                                            MoreChildFragment.this.getString(R.string.subscription_metadata_pdf_button_text));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            }
                                            // Returning here keeps a PDF from also being opened in
                                            // the in-app web view.
                                            return;
                                        }
                                        // startActivity returns at once, so the progress dialog is
                                        // shown only briefly around the launch.
                                        showProgressDialog(true);
                                        webIntent.putExtra("LAUNCH_URL", url);
                                        startActivity(webIntent);
                                        showProgressDialog(false);
                                    }
                                }
                            } catch (JSONException e2) {
                                // Only a parse or getString failure reaches this point; a JSON
                                // object without a "url" field just does nothing.
                                Log.e("MoreChildFragment", "Link featureOption missing vital url " + e2.getMessage());
                            }
                        }
                    }
                }
            }
        });
        return thisView;
    }

    /**
     * Reads the fragment's collections by reference. Titles and icons feed the tiles, and the
     * feature map resolves a tap position to a feature.
     */
    class FeatureAdapter extends BaseAdapter {

        private LinkedHashMap<SytalinPro.FeatureType, String> features = null;
        private String[] titles = null;
        private Integer[] icons = null;

        private Context context;

        public FeatureAdapter(Context c, LinkedHashMap<SytalinPro.FeatureType, String> f, String[] ft, Integer[] fi) {
            super();
            context = c;
            features = f;
            icons = fi;
            titles = ft;
        }

        /**
         * Copies the map's keys into an array on every call and indexes it by position. For
         * example, with the map {PROFILE, LOGOUT}, position 1 gives LOGOUT and position 2 gives
         * null.
         */
        public SytalinPro.FeatureType featureAt(int pos) {
            SytalinPro.FeatureType feature = null;
            if (features != null && features.size() > pos) {
                SytalinPro.FeatureType[] keyArray = new SytalinPro.FeatureType[features.size()];
                return features.keySet().toArray(keyArray)[pos];
            }
            return feature;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (titles != null) {
                count = titles.length;
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View gridItem;
            // Reuses a recycled tile when the grid offers one; inflating with a null parent means
            // the layout's root parameters are not applied.
            if (convertView == null) {
                gridItem = inflater.inflate(R.layout.feature_list_item, null);
            } else {
                gridItem = convertView;
            }

            TextView textView = (TextView) gridItem.findViewById(R.id.feature_name);
            ImageView iconView = (ImageView) gridItem.findViewById(R.id.feature_icon);

            // Indexes titles and icons directly: a shorter icons array throws
            // ArrayIndexOutOfBoundsException, and a null Integer entry throws NullPointerException
            // when it is unboxed.
            textView.setText(titles[i]);
            iconView.setImageResource(icons[i]);
            return gridItem;
        }
    }
}
