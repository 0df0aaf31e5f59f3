/*
 * Shows a threat-assessment methodology screen: a row of ten threat-type icons above a list of
 * threat levels, each with bulleted commentary for the chosen type. The chosen type and a
 * showModule flag come in through newInstance or the saved-state bundle. onCreateView binds the
 * views and picks one of two app bars by showModule. It then highlights the type through
 * selectThreatType and fills the shared levels list and commentaryByLevel map through loadLevels.
 * The adapter holds those same two collections, so loadLevels clears and refills them in place and
 * then notifies it. Each icon click runs selectThreatType, then loadLevels, for its own type.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.ThreatAssessmentLevelMethodologyAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.sytalin.sdk.Sytalin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatAssessmentMethodologyFragment extends RootFragment {

    /**
     * When true, newInstance gives the fragment a full custom theme and the module app bar is
     * shown; when false, the other app bar is shown with the methodology title.
     */
    private Boolean showModule = false;

    @BindView(R.id.close_section)
    RelativeLayout close_section;
    /**
     * Created in onCreateView before the first loadLevels call, because loadLevels ends by
     * notifying it.
     */
    private ThreatAssessmentLevelMethodologyAdapter methodologyAdapter;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.threattype_icon)
    ImageView threattype_icon;
    @BindView(R.id.threattype_text)
    TextView threattype_text;

    @BindView(R.id.toolbar_top_title)
    TextView toolbar_top_title;

    @BindView(R.id.threat_ass_methodology_module)
    AppBarLayout threat_ass_methodology_module;
    @BindView(R.id.threat_ass_methodology_none_module)
    AppBarLayout threat_ass_methodology_none_module;
    
    /**
     * The last selected type, written by selectThreatType and saved in onSaveInstanceState; null
     * means BUSINESS_RISK when the view is built.
     */
    private Sytalin.ThreatType threatType = null;

    // Threat Types
    @BindView(R.id.tt_business)
    ImageView tt_business;
    /**
     * Each icon has a paired background image that is switched between the selected and unselected
     * drawables to mark the current type.
     */
    @BindView(R.id.tt_business_background_select)
    ImageView tt_business_background_select;

    @BindView(R.id.tt_terrorism)
    ImageView tt_terrorism;
    @BindView(R.id.tt_terrorism_background_select)
    ImageView tt_terrorism_background_select;

    @BindView(R.id.tt_political)
    ImageView tt_political;
    @BindView(R.id.tt_political_background_select)
    ImageView tt_political_background_select;

    @BindView(R.id.tt_infrastructure)
    ImageView tt_infrastructure;
    @BindView(R.id.tt_infrastructure_background_select)
    ImageView tt_infrastructure_background_select;

    @BindView(R.id.tt_int_relations)
    ImageView tt_int_relations;
    @BindView(R.id.tt_int_relations_background_select)
    ImageView tt_int_relations_background_select;

    @BindView(R.id.tt_civil_unrest)
    ImageView tt_civil_unrest;
    @BindView(R.id.tt_civil_unrest_background_select)
    ImageView tt_civil_unrest_background_select;

    @BindView(R.id.tt_igcw)
    ImageView tt_igcw;
    @BindView(R.id.tt_igcw_unrest_background_select)
    ImageView tt_igcw_unrest_background_select;

    @BindView(R.id.tt_enviro_health)
    ImageView tt_enviro_health;
    @BindView(R.id.tt_enviro_health_background_select)
    ImageView tt_enviro_health_background_select;

    @BindView(R.id.tt_crime)
    ImageView tt_crime;
    @BindView(R.id.tt_crime_background_select)
    ImageView tt_crime_background_select;

    @BindView(R.id.tt_krep)
    ImageView tt_krep;
    @BindView(R.id.tt_krep_background_select)
    ImageView tt_krep_background_select;

    /**
     * Levels in the order they appear in the JSON array for the current type; the adapter reads
     * this same list object, so it is only ever cleared and refilled.
     */
    List<Sytalin.ThreatLevel> levels = new ArrayList<>();
    /**
     * Bulleted commentary lines per level; if a level appears twice in the JSON, the later list
     * replaces the earlier one here while levels keeps both entries.
     */
    HashMap<Sytalin.ThreatLevel, List<String>>  commentaryByLevel = new HashMap<>();
    @BindView(R.id.empty_response)
    TextView empty_response;

    public ThreatAssessmentMethodologyFragment() {
        // Required empty public constructor
    }

    /**
     * Resets all ten backgrounds first so exactly one stays highlighted, and keeps the type as the
     * selection. threatType must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    private void selectThreatType(Sytalin.ThreatType threatType) {

        this.threatType = threatType;
        resetBackgrounds();

        switch (threatType) {
            case BUSINESS_RISK:
            // The default branch shares the BUSINESS_RISK case, so any constant not listed below
            // still highlights the business icon.
            default:
                tt_business_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_business);;
                break;
            case TERRORISM:
                tt_terrorism_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_terrorism);;
                break;
            case POLITICAL_RISK:
                tt_political_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_political);;
                break;
            case INFRASTRUCTURE:
                tt_infrastructure_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_infrastructure);;
                break;
            case INTERNATIONAL_RELATIONS:
                tt_int_relations_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_int_relations);;
                break;
            case CIVIL_UNREST:
                tt_civil_unrest_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_civil_unrest);;
                break;
            case IGCW:
                tt_igcw_unrest_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_igcw);;
                break;
            case ENVIRONMENT_AND_HEALTH:
                tt_enviro_health_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_enviro_health);;
                break;
            case CRIME:
                tt_crime_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_crime);;
                break;
            case KREP:
                tt_krep_background_select.setImageResource(R.drawable.tt_background_selected);;
                threattype_icon.setImageResource(R.drawable.tt_krep);;
                break;
        }

        // The caption under the large icon comes from Utils for the same type the switch just
        // drew.
        threattype_text.setText(Utils.getThreatTypeTitle(threatType));
    }

    /**
     * The values live in fields, which onSaveInstanceState keeps for a fragment recreated by the
     * system. A fragment built through the empty constructor starts with showModule false and
     * threatType null, and onCreateView treats null as BUSINESS_RISK.
     */
    private void setSelection(Boolean showModule, Sytalin.ThreatType threatType) {
        this.showModule = showModule;
        this.threatType = threatType;
    }

    /**
     * Reads the methodology asset and keeps only the array for one type. Each element supplies a
     * level and its commentary, which are added to levels and commentaryByLevel. The
     * empty-response text is then shown or hidden before the adapter is notified.
     */
    private void loadLevels(Sytalin.ThreatType threatType) {

        // Clearing first keeps a type switch from appending to the previous type's levels.
        if(levels.size() > 0)
            levels.clear();

        if(commentaryByLevel.size() > 0)
            commentaryByLevel.clear();

        try {
            // Parse json
            JSONObject obj = new JSONObject(readMethodologyJson());
            // The JSON key is the enum name with underscores turned to spaces, so POLITICAL_RISK
            // looks up "POLITICAL RISK"; a missing key throws JSONException, caught below.
            JSONArray commentary = obj.getJSONArray(threatType.toString().replaceAll("_", " "));

            for (int j = 0; j < commentary.length(); j++) {
                JSONObject levelCommentary = commentary.getJSONObject(j);

                // The "THREAT_" prefix is removed before valueOf, so a LEVEL of "THREAT_" plus a
                // constant name maps to that constant; an unknown name throws
                // IllegalArgumentException and stops the loop, keeping levels parsed so far.
                Sytalin.ThreatLevel levelItem = Sytalin.ThreatLevel.valueOf(levelCommentary.getString("LEVEL").replaceAll("THREAT_", ""));
                levels.add(levelItem);

                List<String> commentaries = new ArrayList<>();
                JSONArray commentariesArray = levelCommentary.getJSONArray("COMMENTARY");
                // An empty COMMENTARY array leaves an empty list, but the level is still added and
                // shown.
                if (commentariesArray.length() > 0) {
                    for (int i = 0; i < commentariesArray.length(); i++) {
                        // Each line gets a bullet and a space in front.
                        commentaries.add("\u2022 " + commentariesArray.get(i).toString());
                    }
                }
                // levels was cleared at the start, so index j is the level added in this same
                // iteration.
                commentaryByLevel.put(levels.get(j), commentaries);
            }

        } catch (Exception e) {

            // Any parse failure shows the empty message, but the size check below has the final
            // say: if some levels were parsed before the failure, it is hidden again.
            empty_response.setVisibility(View.VISIBLE);
        }

        if (commentaryByLevel.size() < 1)
            empty_response.setVisibility(View.VISIBLE);
        else
            empty_response.setVisibility(View.GONE);

        // Called once, after both collections are complete, so the list redraws with the new
        // type's levels.
        methodologyAdapter.notifyDataSetChanged();
    }

    /**
     * The selection is stored in fields, not in an arguments bundle. showModule must not be null,
     * since the if below unboxes it.
     */
    public static ThreatAssessmentMethodologyFragment newInstance(
            Boolean showModule,
            Sytalin.ThreatType threatType) {
        ThreatAssessmentMethodologyFragment fragment = new ThreatAssessmentMethodologyFragment();
        
        fragment.setSelection(showModule, threatType);
        // Only the module variant gets STYLE_NORMAL with the custom theme; the other keeps the
        // default style.
        if(showModule)
            fragment.setStyle(STYLE_NORMAL, R.style.Theme_CustomTheme);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // A missing key gives false for showModule and null for threatType, which onCreateView
            // then treats as BUSINESS_RISK.
            setSelection(savedInstanceState.getBoolean("showModule"), (Sytalin.ThreatType) savedInstanceState.getSerializable("threatType"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showModule", showModule);
        // ThreatType is an enum and so can be stored with putSerializable.
        outState.putSerializable("threatType", threatType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_threat_ass_level_methodology, container, false);
        // Binding must come before any bound view field is touched below.
        ButterKnife.bind(this, v);

        if(showModule) {
            threat_ass_methodology_module.setVisibility(View.VISIBLE);
            threat_ass_methodology_none_module.setVisibility(View.GONE);
        }else {
            threat_ass_methodology_module.setVisibility(View.GONE);
            threat_ass_methodology_none_module.setVisibility(View.VISIBLE);
            toolbar_top_title.setText(R.string.country_safety_risk_ass_methodology_title);
        }

        // selectThreatType also stores the type it receives, so the BUSINESS_RISK fallback becomes
        // the saved selection.
        selectThreatType(threatType != null ? threatType : Sytalin.ThreatType.BUSINESS_RISK);

        // The adapter is built over the shared collections before loadLevels runs, since
        // loadLevels notifies it.
        methodologyAdapter = new ThreatAssessmentLevelMethodologyAdapter(v.getContext(), levels, commentaryByLevel);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        // With no item animator, replacing the list on a type switch redraws at once instead of
        // animating.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(methodologyAdapter);
        loadLevels(threatType != null ? threatType : Sytalin.ThreatType.BUSINESS_RISK);
        methodologyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void setOnItemClick(View view, int position) {
                methodologyAdapter.getItem(position);
            }
        });

        close_section.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the fragment as a dialog; the close section is the only exit wired up
                // here.
                dismiss();
            }
        });

        // Each icon listener first moves the highlight and caption, then reloads the list for that
        // type, so the two always show the same type.
        tt_business.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.BUSINESS_RISK);
                loadLevels(Sytalin.ThreatType.BUSINESS_RISK);
            }
        });

        tt_terrorism.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.TERRORISM);
                loadLevels(Sytalin.ThreatType.TERRORISM);
            }
        });

        tt_political.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.POLITICAL_RISK);
                loadLevels(Sytalin.ThreatType.POLITICAL_RISK);
            }
        });

        tt_infrastructure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.INFRASTRUCTURE);
                loadLevels(Sytalin.ThreatType.INFRASTRUCTURE);
            }
        });

        tt_int_relations.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.INTERNATIONAL_RELATIONS);
                loadLevels(Sytalin.ThreatType.INTERNATIONAL_RELATIONS);
            }
        });

        tt_civil_unrest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.CIVIL_UNREST);
                loadLevels(Sytalin.ThreatType.CIVIL_UNREST);
            }
        });

        tt_igcw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.IGCW);
                loadLevels(Sytalin.ThreatType.IGCW);
            }
        });

        tt_enviro_health.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.ENVIRONMENT_AND_HEALTH);
                loadLevels(Sytalin.ThreatType.ENVIRONMENT_AND_HEALTH);
            }
        });

        tt_crime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.CRIME);
                loadLevels(Sytalin.ThreatType.CRIME);
            }
        });

        tt_krep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectThreatType(Sytalin.ThreatType.KREP);
                loadLevels(Sytalin.ThreatType.KREP);
            }
        });
        return v;
    }

    /**
     * These lifecycle overrides only call through to the superclass.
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

    /**
     * Sets every one of the ten backgrounds to unselected; selectThreatType relies on this before
     * it highlights one.
     */
    private void resetBackgrounds() {
        tt_business_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_terrorism_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_political_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_infrastructure_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_int_relations_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_civil_unrest_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_igcw_unrest_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_enviro_health_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_crime_background_select.setImageResource(R.drawable.tt_background_unselected);;
        tt_krep_background_select.setImageResource(R.drawable.tt_background_unselected);;
    }

    /**
     * The asset file name comes from a string resource. The whole stream is read into a buffer
     * sized by available() and decoded as UTF-8.
     */
    private String readMethodologyJson() {
        String json;
        try {
            InputStream is = getActivity().getAssets().open(getContext().getString(R.string.threat_ass_methodology_json));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            // A null result makes the JSONObject constructor in loadLevels throw, and its catch
            // then shows the empty message.
            return null;
        }
        return json;
    }

}
