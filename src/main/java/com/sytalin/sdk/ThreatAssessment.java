package com.sytalin.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The assessed level of one threat type in a region.
 */
public class ThreatAssessment {
    private Sytalin.ThreatType threatType;
    private Float rawThreatLevel;
    private Sytalin.ThreatLevel threatLevel;

    ThreatAssessment(Sytalin.ThreatType threatType, Float rawThreatLevel) {
        this.threatType = threatType;
        this.rawThreatLevel = rawThreatLevel;
        this.threatLevel = getThreatLevel(rawThreatLevel);
    }

    /**
     * Each entry needs "threattype" and "threatassessmentlevel"; a missing one throws.
     */
    static ThreatAssessment[] parseThreatAssessments(JSONArray json) throws JSONException {
        ThreatAssessment[] assessments = new ThreatAssessment[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject assessment = json.getJSONObject(i);
            assessments[i] = new ThreatAssessment(ThreatTypeUtil.parseThreatType(assessment.getString("threattype")),
                    Float.parseFloat(assessment.getString("threatassessmentlevel")));
        }
        return assessments;
    }

    /**
     * The raw level runs from 0 to 10: each whole step is one ThreatLevel, from NO up to ABSOLUTE,
     * and 10 is ABSOLUTE too.
     */
    static Sytalin.ThreatLevel getThreatLevel(float rawThreatLevel) {
        Sytalin.ThreatLevel[] levels = Sytalin.ThreatLevel.values();
        int index = (int) Math.floor(rawThreatLevel);
        return levels[Math.max(0, Math.min(levels.length - 1, index))];
    }

    public Sytalin.ThreatType getThreatType() {
        return threatType;
    }

    public Sytalin.ThreatLevel getThreatLevel() {
        return threatLevel;
    }

    @Override
    public String toString() {
        return "ThreatAssessment [ThreatType=" + threatType + ", RawThreatLevel=" + rawThreatLevel + ", ThreatLevel=" + threatLevel + "]";
    }
}
