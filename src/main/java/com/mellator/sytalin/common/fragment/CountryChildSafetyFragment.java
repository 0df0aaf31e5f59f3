/*
 * Shows safety details for one region: a list of threat assessments, a list of emergency
 * assistance numbers and, when a config value allows it, the overall threat level. newInstance
 * splits a RegionInformation into three fields. onCreateView binds the views, clears the two
 * backing lists, builds one adapter over each list and wires the click handlers, then fills both
 * lists from the stored arrays. Tapping one of the ten threat-type icons, or the methodology
 * button, logs an analytics event and opens ThreatAssessmentMethodologyFragment as a dialog.
 * Tapping an assistance entry places a call through that entry and shows an error dialog if the
 * call fails.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.AssistanceEmergencyNumberAdapter;
import com.mellator.sytalin.common.adapters.ThreatAssessmentAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.BasicInformation;
import com.sytalin.sdk.RegionInformation;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.ThreatAssessment;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class CountryChildSafetyFragment extends RootFragment {

    /**
     * Both adapters are built in onCreateView, and showAssistance and showThreatAssessments call
     * notifyDataSetChanged on them, so those two methods must run only after the view is created.
     */
    private AssistanceEmergencyNumberAdapter assistanceEmergencyNumberAdapter;
    private ThreatAssessmentAdapter threatAssessmentAdapter;

    /**
     * Each of these ten icons opens the methodology dialog for one Sytalin.ThreatType, wired in
     * onCreateView.
     */
    @BindView(R.id.tt_business) ImageView tt_business;
    @BindView(R.id.tt_terrorism) ImageView tt_terrorism;
    @BindView(R.id.tt_political) ImageView tt_political;
    @BindView(R.id.tt_infrastructure) ImageView tt_infrastructure;
    @BindView(R.id.tt_int_relations) ImageView tt_int_relations;
    @BindView(R.id.tt_civil_unrest) ImageView tt_civil_unrest;
    @BindView(R.id.tt_igcw) ImageView tt_igcw;
    @BindView(R.id.tt_enviro_health) ImageView tt_enviro_health;
    @BindView(R.id.tt_crime) ImageView tt_crime;
    @BindView(R.id.tt_krep) ImageView tt_krep;
    @BindView(R.id.emergency_number) LinearLayout emergency_number;
    /**
     * These are the backgrounds behind the ten threat-type icons, and clearThreatSelection sets
     * every one of them to the unselected drawable.
     */
    @BindView(R.id.tt_business_background_select) ImageView tt_business_background_select;
    @BindView(R.id.tt_terrorism_background_select) ImageView tt_terrorism_background_select;
    @BindView(R.id.tt_political_background_select) ImageView tt_political_background_select;
    @BindView(R.id.tt_infrastructure_background_select) ImageView tt_infrastructure_background_select;
    @BindView(R.id.tt_int_relations_background_select) ImageView tt_int_relations_background_select;
    @BindView(R.id.tt_civil_unrest_background_select) ImageView tt_civil_unrest_background_select;
    @BindView(R.id.tt_igcw_unrest_background_select) ImageView tt_igcw_unrest_background_select;
    @BindView(R.id.tt_enviro_health_background_select) ImageView tt_enviro_health_background_select;
    @BindView(R.id.tt_crime_background_select) ImageView tt_crime_background_select;
    @BindView(R.id.tt_krep_background_select) ImageView tt_krep_background_select;
    @BindView(R.id.methodology_button) Button methodology_button;
    @BindView(2131427798) RecyclerView recyclerView;
    @BindView(R.id.recycler_view_emergency_number_countrycard) RecyclerView recycler_view_emergency_number_countrycard;
    @BindView(R.id.empty_response) TextView empty_response;
    @BindView(R.id.iw_threatlevel_icon) ImageView iw_threatlevel_icon;
    @BindView(R.id.region_threatlevel) TextView region_threatlevel;
    @BindView(R.id.total_threat_ass) LinearLayout total_threat_ass;
    /**
     * These three fields are filled once by newInstance and read again each time the view is
     * created.
     */
    private ThreatAssessment[] threatAssessments;
    private BasicInformation basicInfo;
    private AssistanceInformation[] assistanceInfos;
    /**
     * The adapters hold these same list objects, so after adding to a list the matching adapter
     * must be notified.
     */
    private List<ThreatAssessment> threatList = new ArrayList<>();
    private List<AssistanceInformation> assistanceList = new ArrayList<>();

    /**
     * information must not be null, since it is dereferenced at once. Any of the three getters may
     * return null, and the show methods treat a null array as empty.
     */
    private void setRegionInformation(RegionInformation information) {
        this.threatAssessments = information.getThreatAssessments();
        this.basicInfo = information.getBasicInformation();
        this.assistanceInfos = information.getAssistanceInformation();
    }

    /**
     * Logs the "riskassessmentmethodology.open" event with an empty JSON payload, then shows the
     * dialog for the given threat type under a fixed tag.
     */
    private void showThreatMethodology(Sytalin.ThreatType type) {
        Sytalin.addAnalytics(getActivity().getApplicationContext(), "riskassessmentmethodology.open", new JSONObject());
        ThreatAssessmentMethodologyFragment fragment = ThreatAssessmentMethodologyFragment.newInstance(true, type);
        fragment.show(getActivity().getSupportFragmentManager(), "threat_assessment_methodology");
    }

    /**
     * Entries of type CUSTOM are left out. For example, three entries with one CUSTOM give two
     * rows. When nothing remains, including for a null array, the whole emergency-number section
     * is hidden.
     */
    private void showAssistance(AssistanceInformation[] assistance) {
        if (assistance != null) {
            for (int x = 0; x < assistance.length; x++) {
                if (assistance[x].getType() != AssistanceInformation.Type.CUSTOM) {
                    assistanceList.add(assistance[x]);
                }
            }
        }

        if (assistanceList.size() < 1) {
            emergency_number.setVisibility(View.GONE);
        } else {
            emergency_number.setVisibility(View.VISIBLE);
        }

        assistanceEmergencyNumberAdapter.notifyDataSetChanged();
    }

    /**
     * Every assessment is appended without filtering, and the empty-result text is shown only when
     * the list ends up with zero items.
     */
    private void showThreatAssessments(ThreatAssessment[] assessments) {
        if (assessments != null) {
            for (int x = 0 ; x < assessments.length ; x++) {
                threatList.add(assessments[x]);
            }
        }
        if (threatList.size() < 1) {
            empty_response.setVisibility(View.VISIBLE);
        } else {
            empty_response.setVisibility(View.GONE);
        }

        threatAssessmentAdapter.notifyDataSetChanged();
    }

    /**
     * The region data is kept in fields rather than in the arguments Bundle.
     */
    public static CountryChildSafetyFragment newInstance(RegionInformation region) {
        CountryChildSafetyFragment fragment = new CountryChildSafetyFragment();
        fragment.setRegionInformation(region);
        return fragment;
    }

    private void clearThreatSelection() {
        tt_business_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_terrorism_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_political_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_infrastructure_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_int_relations_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_civil_unrest_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_igcw_unrest_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_enviro_health_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_crime_background_select.setImageResource(R.drawable.tt_background_unselected);
        tt_krep_background_select.setImageResource(R.drawable.tt_background_unselected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_child_safety, container, false);
        ButterKnife.bind(this, view);

        // Both lists outlive the view, so clearing them stops a recreated view from appending the
        // stored arrays a second time.
        if (threatList.size() > 0)
            threatList.clear();
        assistanceList.clear();

        threatAssessmentAdapter = new ThreatAssessmentAdapter(view.getContext(), threatList);
        LinearLayoutManager linearLayoutManager_threatassessment = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager_threatassessment);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(threatAssessmentAdapter);

        // This adapter is also handed a third flag, true.
        assistanceEmergencyNumberAdapter = new AssistanceEmergencyNumberAdapter(view.getContext(), assistanceList, true);
        LinearLayoutManager linearLayoutManager_assistanceEmergency = new LinearLayoutManager(getActivity().getApplicationContext());
        recycler_view_emergency_number_countrycard.setLayoutManager(linearLayoutManager_assistanceEmergency);
        recycler_view_emergency_number_countrycard.setItemAnimator(null);
        recycler_view_emergency_number_countrycard.setAdapter(assistanceEmergencyNumberAdapter);

        // Taps on threat assessment rows are deliberately ignored.
        threatAssessmentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                //NOTHING.
            }
        });

        // This does the same as showThreatMethodology but passes a null threat type, so the dialog
        // opens without a specific type.
        methodology_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sytalin.addAnalytics(getActivity().getApplicationContext(), "riskassessmentmethodology.open", new JSONObject());
                ThreatAssessmentMethodologyFragment fragment = new ThreatAssessmentMethodologyFragment();
                fragment = ThreatAssessmentMethodologyFragment.newInstance(true, null);
                fragment.show(getActivity().getSupportFragmentManager(), "threat_assessment_methodology");
            }
        });

        assistanceEmergencyNumberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view,int position) {
                final AssistanceInformation currentAssistanceInfo = assistanceEmergencyNumberAdapter.getItem(position);
                final Context context = view.getContext();
                // call returns a promise. Success needs no action. On failure, the error message
                // is resolved with the clicked view's context and shown in a dialog.
                currentAssistanceInfo.call(context)
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                            }
                        })
                        .fail(new FailCallback<Sytalin.Error>() {
                            @Override
                            public void onFail(Sytalin.Error error) {
                                setErrorDialog(error.getMessage(context));
                            }
                        });
            }
        });
        // All icon backgrounds are set to unselected before any icon is wired.
        clearThreatSelection();

        // The ten listeners below each map one icon to its own ThreatType: business, terrorism,
        // political, infrastructure, international relations, civil unrest, IGCW, environment and
        // health, crime and KREP.
        tt_business.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.BUSINESS_RISK);
            }
        });

        tt_terrorism.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.TERRORISM);
            }
        });

        tt_political.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.POLITICAL_RISK);
            }
        });

        tt_infrastructure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.INFRASTRUCTURE);
            }
        });

        tt_int_relations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.INTERNATIONAL_RELATIONS);
            }
        });

        tt_civil_unrest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.CIVIL_UNREST);
            }
        });

        tt_igcw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.IGCW);
            }
        });

        tt_enviro_health.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.ENVIRONMENT_AND_HEALTH);
            }
        });

        tt_crime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.CRIME);
            }
        });

        tt_krep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreatMethodology(Sytalin.ThreatType.KREP);
            }
        });

        // Finally show region threat level, if enabled by the show_region_threatlevel config value.
        if (this.getResources().getInteger(R.integer.show_region_threatlevel) == 1 && this.basicInfo != null) {
            // The icon, title and colour all come from Utils lookups keyed on the same threat
            // level. The colour is a resource id resolved here through getColor.
            Sytalin.ThreatLevel threatLevel = basicInfo.getThreatLevel();

            iw_threatlevel_icon.setImageResource(Utils.getThreatLevelIcon(threatLevel));
            region_threatlevel.setText(Utils.getThreatLevelTitle(threatLevel));
            region_threatlevel.setTextColor(getResources().getColor(Utils.getThreatLevelColor(threatLevel)));

        } else {
            // The summary row, icon and text are all hidden when the config value is not 1 or when
            // there is no basic information.
            total_threat_ass.setVisibility(View.GONE);
            iw_threatlevel_icon.setVisibility(View.GONE);
            region_threatlevel.setVisibility(View.GONE);
        }
        // The lists are filled last, once both adapters exist and the visibility rules above have
        // run.
        showThreatAssessments(threatAssessments);
        showAssistance(assistanceInfos);

        return view;
    }

    /**
     * This and the lifecycle overrides below only delegate to the superclass.
     */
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
}
