/*
 * Shows two lists of assistance contacts, custom service providers and standard emergency numbers,
 * plus a medical section controlled by a feature flag. newInstance stores the array and the flag.
 * onCreateView binds the views, attaches both adapters to the fragment's own lists, and then
 * either shows the stored array or, after recreation, fetches it again. showInformations sorts the
 * results into the two lists and sets section visibility, and refresh clears and reloads the lists
 * on swipe. loadFeatures reads the MEDICAL feature's JSON to decide whether the medical section
 * shows, and tapping an entry places a call or opens the emergency-mode dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.AssistanceEmergencyNumberAdapter;
import com.mellator.sytalin.common.adapters.AssistanceServiceProviderAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.interfaces.OnItemClickListenerWithBool;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistanceChildContactFragment extends RootFragment {

    //Service provider ****
    @BindView(R.id.recycler_view_service_provider) RecyclerView recycler_view_service_provider;
    @BindView(R.id.service_provider_top_text) TextView service_provider_top_text;
    private AssistanceServiceProviderAdapter serviceProviderAdapter;
    /**
     * Both lists are handed to the adapters by reference and are only cleared or appended to,
     * never reassigned. After notifyDataSetChanged, the adapters render whatever the lists
     * currently hold.
     */
    private List<AssistanceInformation> customInformations = new ArrayList<>();
    private List<AssistanceInformation> standardInformations = new ArrayList<>();
    @BindView(R.id.service_provider) LinearLayout service_provider;
    @BindView(R.id.emergency_number) LinearLayout emergency_number;

    @BindView(R.id.recycler_view_emergency_number_contact) RecyclerView recycler_view_emergency_number_contact;
    private AssistanceEmergencyNumberAdapter emergencyNumberAdapter;

    /**
     * Set only through newInstance and not written to the saved state. After recreation it is not
     * restored, so onCreateView fetches the data again instead.
     */
    private AssistanceInformation[] informations;
    /**
     * Passed on to the emergency-mode dialog. It survives recreation through onSaveInstanceState
     * and onCreate.
     */
    private boolean emergencyModeAllowed = false;
    /**
     * Only ever set to true in this class, so once a feature response enables it, later loads keep
     * the section visible.
     */
    private boolean medicalPoiEnabled = false;

    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.empty_response) TextView empty_response;
    @BindView(R.id.poi_providers_button) Button poi_providers_button;
    @BindView(R.id.medical_section) LinearLayout medical_section;

    public AssistanceChildContactFragment() {
    }

    private void setInformations (AssistanceInformation[] informations) {
        this.informations = informations;
    }

    /**
     * Appends rather than replaces, so callers must clear both lists first, as onCreateView and
     * refresh do. Each entry goes to one list: CUSTOM types go to service providers and every
     * other type goes to emergency numbers. A null array adds nothing, so with empty lists both
     * sections hide and the empty message shows. The method also stops the refresh spinner.
     */
    private void showInformations (AssistanceInformation[] informations) {
        if (informations != null) {
            for (int i = 0; i < informations.length; i++) {
                if (informations[i].getType() == AssistanceInformation.Type.CUSTOM){
                    customInformations.add(informations[i]);
                }
                if (informations[i].getType() != AssistanceInformation.Type.CUSTOM){
                    standardInformations.add(informations[i]);
                }
            }
        }

        if (customInformations.size() < 1) {
            service_provider.setVisibility(View.GONE);
        } else {
            service_provider.setVisibility(View.VISIBLE);
        }

        if (standardInformations.size() < 1) {
            emergency_number.setVisibility(View.GONE);
        } else {
            emergency_number.setVisibility(View.VISIBLE);
        }

        if (customInformations.size() < 1 && standardInformations.size() < 1) {
            empty_response.setVisibility(View.VISIBLE);
        } else {
            empty_response.setVisibility(View.GONE);
        }

        serviceProviderAdapter.notifyDataSetChanged();
        emergencyNumberAdapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);
    }

    private void setEmergencyModeAllowed (boolean allowed) {
        this.emergencyModeAllowed = allowed;
    }

    /**
     * The values go straight into fields of the new instance rather than into its arguments, so
     * they live only in this object. The custom theme is applied only when useCustomTheme is true.
     */
    public static AssistanceChildContactFragment newInstance(boolean useCustomTheme, AssistanceInformation[] informations, boolean emergencyModeAllowed) {
        AssistanceChildContactFragment assitanceChildContactFragment = new AssistanceChildContactFragment();

        if (useCustomTheme) {
            assitanceChildContactFragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }
        assitanceChildContactFragment.setInformations(informations);
        assitanceChildContactFragment.setEmergencyModeAllowed(emergencyModeAllowed);

        return assitanceChildContactFragment;
    }

    /**
     * Looks for a MEDICAL feature whose data is JSON with a true showPOIMedical value. A missing
     * key or malformed JSON throws JSONException, which is logged and leaves the flag unchanged.
     * If the request fails, the section is hidden.
     */
    private void loadFeatures() {
        SytalinPro.getFeatures(getActivity()).done(new DoneCallback<SytalinPro.Feature[]>() {
            @Override
            public void onDone(SytalinPro.Feature[] features) {
                if (features != null && features.length > 0) {
                    JSONObject json;
                    for (SytalinPro.Feature feature : features) {
                        if (feature.mFeature == SytalinPro.FeatureType.MEDICAL && feature.mData != null && feature.mData.length() > 0) {
                            try {
                                json = new JSONObject(feature.mData);
                                if (Boolean.valueOf(json.getBoolean("showPOIMedical"))) {
                                    medicalPoiEnabled = true;
                                }
                            } catch (JSONException e) {
                                Log.e("AssChildContactFrag", "show_poi medical not allowed" + e.getMessage());
                            }
                        }
                    }
                }

                if (medicalPoiEnabled) {
                    medical_section.setVisibility(View.VISIBLE);
                } else {
                    medical_section.setVisibility(View.GONE);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                medical_section.setVisibility(View.GONE);
                Log.e("Sytalin", "getAppFeatures: " + error.getMessage(getActivity()));
            }
        });
    }

    /**
     * On failure it still calls showInformations with null. This stops the spinner and, with the
     * lists already cleared, shows the empty message.
     */
    private void loadAssistanceInformation() {
        Sytalin.getAssistanceInformation(getActivity()).done(new DoneCallback<AssistanceInformation[]>() {
            @Override
            public void onDone(AssistanceInformation[] result) {
                showInformations(result);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {

                Log.e("Sytalin", "getAssistanceInformation: " + error.getMessage(getActivity()));
                showInformations(null);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState. The second argument keeps the current
        // value if the key is absent.
        if (savedInstanceState != null) {
            emergencyModeAllowed = savedInstanceState.getBoolean("emergencyModeAllowed", emergencyModeAllowed);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assistance_child_contact, container, false);
        ButterKnife.bind(this, view);

        // The lists are fields and outlive the view, so they are emptied before the new adapters
        // are built. Otherwise showInformations would append duplicates after the old entries.
        if (customInformations.size() > 0) {
            customInformations.clear();
        }
        if (standardInformations.size() > 0) {
            standardInformations.clear();
        }

        // Service provider section
        if (getResources().getInteger(R.integer.gear_service_provider_top_text) == 1) {
            service_provider_top_text.setText(R.string.assistance_service_provider_top_text_gear);
        }
        serviceProviderAdapter = new AssistanceServiceProviderAdapter(view.getContext(), customInformations);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recycler_view_service_provider.setLayoutManager(mLayoutManager);
        recycler_view_service_provider.setItemAnimator(null);
        recycler_view_service_provider.setAdapter(serviceProviderAdapter);

        // Emergency numers section
        emergencyNumberAdapter = new AssistanceEmergencyNumberAdapter(view.getContext(), standardInformations, false);
        RecyclerView.LayoutManager ggLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recycler_view_emergency_number_contact.setLayoutManager(ggLayoutManager);
        recycler_view_emergency_number_contact.setItemAnimator(null);
        recycler_view_emergency_number_contact.setAdapter(emergencyNumberAdapter);

        // All three sections start hidden. showInformations and loadFeatures reveal them later
        // based on the data.
        service_provider.setVisibility(View.GONE);
        emergency_number.setVisibility(View.GONE);
        medical_section.setVisibility(View.GONE);

        // Service provider click event
        serviceProviderAdapter.setOnItemClickListener(new OnItemClickListenerWithBool() {
            @Override
            public void setOnItemClickWithBool(View view, int position, Boolean isContact) {
                final AssistanceInformation information = serviceProviderAdapter.getItem(position);
                final Context context = getContext();

                if (isContact) {
                    information.call(context).done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            //Update List
                            serviceProviderAdapter.notifyDataSetChanged();
                        }
                    })
                        .fail(new FailCallback<Sytalin.Error>() {
                        @Override
                        public void onFail(Sytalin.Error error) {
                            //Update List
                            serviceProviderAdapter.notifyDataSetChanged();

                            setErrorDialog(error.getMessage(getActivity()));
                        }
                    });
                } else {
                    //Update List
                    serviceProviderAdapter.notifyDataSetChanged();

                    new AssistanceChildEmergencyModeFragment();
                    AssistanceChildEmergencyModeFragment.newInstance(true, information, emergencyModeAllowed)
                            .show(getActivity().getSupportFragmentManager(), "assistance_emergency_mode");
                }
            }
        });

        // Emergency numers click event
        emergencyNumberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                final AssistanceInformation information = emergencyNumberAdapter.getItem(position);
                final Context context = view.getContext();

                information.call(context).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {

                        setErrorDialog(error.getMessage(context));
                    }
                });

                // If building the payload fails, the error is logged and the event is still sent,
                // with an empty object.
                JSONObject data = new JSONObject();
                try {
                    data.put("type", information.getType());
                } catch (JSONException|IllegalArgumentException e) {
                    Log.e("AssChildContactFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                Sytalin.addAnalytics(context, "assistance.localemergency.pressed", data);
            }
        });

        // SwipeRefreshLayout - When the user swipes down the list
        TypedValue typedValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        swipeRefreshLayout.setColorSchemeColors(color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        poi_providers_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject payload = new JSONObject();
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "poi.open", payload);
                MoreChildPoiFragment mDialog = new MoreChildPoiFragment();
                mDialog.newInstance(true, true).show(getActivity().getSupportFragmentManager(), "more_child_poi");
            }
        });

        // After recreation the array passed to newInstance is gone, so the data is fetched again
        // with the spinner shown. On first creation the stored array is shown without a request.
        if (savedInstanceState != null) {
            refresh(true);
        } else {
            showInformations(informations);
        }

        // Runs on every view creation, separately from the assistance data.
        loadFeatures();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("emergencyModeAllowed", emergencyModeAllowed);
        onDetach();
    }

    /**
     * Order matters here. The lists are cleared and the adapters notified first, so old rows
     * disappear at once. The later asynchronous showInformations then appends to empty lists
     * instead of duplicating entries.
     */
    public void refresh(Boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);

        customInformations.clear();
        standardInformations.clear();

        serviceProviderAdapter.notifyDataSetChanged();
        emergencyNumberAdapter.notifyDataSetChanged();

        loadAssistanceInformation();
    }
}
