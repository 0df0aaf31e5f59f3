/*
 * Holds one region's basic details as parsed from a server JSON object: description, two-letter
 * code, raw and mapped threat level, flag image, and string lists of images and currencies.
 * fromJson reads the fields, loads the flag bitmap by region id and maps the raw level through
 * ThreatAssessment to build the object.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicInformation {
    private String description;
    private String isoCode;
    private Float rawThreatLevel;
    private Sytalin.ThreatLevel threatLevel;
    private Bitmap flag;
    private String[] repImages;
    private String[] currencies;

    BasicInformation(
            String description,
            String isoCode,
            Float rawThreatLevel,
            Bitmap flag,
            String[] repImages,
            String[] currencies,
            Sytalin.ThreatLevel threatLevel
    ) {
        this.description = description;
        this.isoCode = isoCode;
        this.rawThreatLevel = rawThreatLevel;
        this.flag = flag;
        this.repImages = repImages;
        this.currencies = currencies;
        this.threatLevel = threatLevel;
    }

    /**
     * Requires description, isocode2, threatAssessmentLevel and regionid. repimages and currencies
     * are optional and default to empty arrays, so the getters never return null for them.
     * threatAssessmentLevel arrives as a string and is parsed as a float, e.g. "2.5" becomes 2.5f.
     */
    static BasicInformation fromJson(Context context, JSONObject json) throws Exception {
        String description;
        String isoCode;
        Float rawThreatLevel;
        Bitmap flag;
        String[] repImages = new String[0];
        String[] currencies = new String[0];

        try {
            description = json.getString("description");
            isoCode = json.getString("isocode2");
            rawThreatLevel = Float.parseFloat(json.getString("threatAssessmentLevel"));

            String regionid = json.getString("regionid");

            if(json.has("repimages")) {
                JSONArray repImagesJson = json.getJSONArray("repimages");
                repImages = new String[repImagesJson.length()];
                for (int i = 0; i < repImagesJson.length(); i++) {
                    repImages[i] = repImagesJson.getString(i);
                }
            }

            if(json.has("currencies")) {
                JSONArray currenciesJson = json.getJSONArray("currencies");
                currencies = new String[currenciesJson.length()];
                for (int i = 0; i < currenciesJson.length(); i++) {
                    currencies[i] = currenciesJson.getString(i);
                }
            }

            // regionid is used only for this lookup; a null bitmap is kept, so getFlag may return
            // null.
            flag = SytalinUtilities.getFlagBitmap(
                context,
                regionid
            );

            if (flag == null) {
                flag = null;
            }

            return new BasicInformation(
                description,
                isoCode,
                rawThreatLevel,
                flag,
                repImages,
                currencies,
                ThreatAssessment.getThreatLevel(rawThreatLevel.floatValue())
            );
        } catch (JSONException | IllegalArgumentException e) {
            String errorMessage = e.getMessage() + "\n" + Log.getStackTraceString(e);
            Log.e(BasicInformation.class.getSimpleName(), errorMessage);
            throw new Exception (e.getMessage(), e.getCause());
        }
    }

    String[] getRepImages() {
        return repImages;
    }

    public String[] getCurrencies() {
        return currencies;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getFlag() {
        return flag;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public Float getRawThreatLevel() {
        return rawThreatLevel;
    }

    public Sytalin.ThreatLevel getThreatLevel() {
        return threatLevel;
    }

    @Override
    public String toString() {
        // Arrays are joined with a trailing space, e.g. currencies {"EUR", "USD"} print as "EUR
        // USD ".
        String reps = "";
        if(this.repImages != null) {
            for(String rep : this.repImages) {
                reps+= rep.toString() + " ";
            }
        }

        String cur = "";
        if(this.currencies != null) {
            for(String currency : this.currencies) {
                cur+= currency.toString() + " ";
            }
        }

        return "BasicInformation [" +
            "Description=" + this.description + ", " +
            "IsoCode=" + this.isoCode + ", " +
            "RawThreatLevel=" + this.rawThreatLevel.toString() + ", " +
            "ThreatLevel=" + this.threatLevel.toString() + ", " +
            "Flag=" + this.flag + ", " +
            "RepImages=" + reps + ", " +
            "Currencies=" + cur +
        "]";
    }
}
