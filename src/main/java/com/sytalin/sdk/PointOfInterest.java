/*
 * Parses an array of point-of-interest JSON records into objects that are read through getters and
 * printed by toString. parsePointsOfInterest walks the array and takes each text field, using ""
 * when the key is missing or holds null. It reads "pref" as an integer and maps the type and
 * certificate texts to enums through parseType and parseCertType, where unmatched texts become
 * UNKNOWN and are logged. It builds the location with Location.parseLocationWithAltitude, then
 * calls the package-private constructor. JSON and argument errors are logged and rethrown as a
 * plain Exception.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterest {
    /**
     * parseType maps only the exact upper-case texts HOSPITAL, DOCTOR_CLINIC and HOTEL to these
     * constants; any other text, including a lower-case spelling, yields UNKNOWN plus an error log
     * entry.
     */
    public enum PointOfInterestType {
        UNKNOWN
        , HOSPITAL
        , DOCTOR_CLINIC
        , HOTEL
    }

    /**
     * parseCertType matches the camel-case texts "Certificate", "Premium", "Executive" and
     * "CovidClean", so these constant names are not the JSON values; unmatched texts become
     * UNKNOWN.
     */
    public enum CertType {
        UNKNOWN
        , CERTIFICATE
        , PREMIUM
        , EXECUTIVE
        , COVID_CLEAN
    }



    private PointOfInterestType type;
    private String source;
    private String name;
    /**
     * Built by Location.parseLocationWithAltitude from the same JSON record, which is handed the
     * already resolved name, "" for a nameless record.
     */
    private Location location;
    private String regionDescription; // regdesc
    private String addressLine1;
    private String addressLine2;
    private String zipCode;
    private String city;
    private String state;
    private String country;
    private String phoneNumber;
    private String email;
    private String webSite;
    /**
     * Read from "pref" with getInt, and 0 when the key is absent; there is no "null" text check
     * here as for the text fields, so a value getInt cannot convert raises JSONException and ends
     * the whole parse.
     */
    private Integer preferred;
    /**
     * The parser sets an empty array, not null, when a record has no usable certificate list.
     */
    private CertType [] certificateTypes; // certtypes

    /**
     * Stores each argument as given; the certificate array is kept by reference, so whoever built
     * it shares it with this object.
     */
    PointOfInterest (
            PointOfInterestType type
            , String source
            , String name
            , Location location
            , String regionDescription
            , String addressLine1
            , String addressLine2
            , String zipCode
            , String city
            , String state
            , String country
            , String phoneNumber
            , String email
            , String webSite
            , Integer preferred
            , CertType [] certificateTypes
    ) {
        this.type = type;
        this.source = source;
        this.name = name;
        this.location = location;
        this.regionDescription = regionDescription;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.zipCode = zipCode;
        this.city = city;
        this.state = state;
        this.country = country;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.webSite = webSite;
        this.preferred = preferred;
        this.certificateTypes = certificateTypes;
    }

    /**
     * Never returns null; a null argument would make the String switch throw NullPointerException,
     * but the parser only passes getString results, which are not null.
     */
    private static PointOfInterestType parseType (String poit) throws IllegalArgumentException {
        PointOfInterestType ret = PointOfInterestType.UNKNOWN;
        switch (poit) {
            case "HOSPITAL": ret = PointOfInterestType.HOSPITAL; break;
            case "DOCTOR_CLINIC": ret = PointOfInterestType.DOCTOR_CLINIC; break;
            case "HOTEL": ret = PointOfInterestType.HOTEL; break;
            default: Log.e("PointOfInterest", "Unknown Point of Intereset type: " + poit);
        }
        return ret;
    }

    /**
     * Returns one object per array element, in input order; an empty array yields an empty result.
     */
    static PointOfInterest [] parsePointsOfInterest (JSONArray pitn) throws  Exception {
        ArrayList<PointOfInterest> list = new ArrayList<>();
        try {
            String source;
            String name;
            String regionDescription;
            PointOfInterestType type;
            String addressLine1;
            String addressLine2;
            String zipCode;
            String city;
            String state;
            String country;
            String phoneNumber;
            String email;
            String webSite;
            Integer preferred;
            Location location;
            CertType [] certificateTypes;


            for(int j = 0; j < pitn.length(); j++) {
                // An element that is not a JSON object throws ClassCastException, which the catch
                // below does not list, so it propagates unwrapped.
                JSONObject pit = (JSONObject) pitn.get(j);

                regionDescription = "";
                // getString renders both a JSON null and the string "null" as the text "null", so
                // either keeps the default; e.g. {"regdesc": null} and a missing key both give "".
                // The same pattern repeats for each text field below.
                if (pit.has("regdesc") && !pit.getString("regdesc").equals("null")) {
                    regionDescription = pit.getString("regdesc");
                }
                type = PointOfInterestType.UNKNOWN;
                if (pit.has("type") && !pit.getString("type").equals("null")) {
                    type = parseType(pit.getString("type"));
                }
                source = "";
                if (pit.has("source") && !pit.getString("source").equals("null")) {
                    source = pit.getString("source");
                }
                name = "";
                if (pit.has("name") && !pit.getString("name").equals("null")) {
                    name = pit.getString("name");
                }
                addressLine1 = "";
                if (pit.has("addrs1") && !pit.getString("addrs1").equals("null")) {
                    addressLine1 = pit.getString("addrs1");
                }
                addressLine2 = "";
                if (pit.has("addrs2") && !pit.getString("addrs2").equals("null")) {
                    addressLine2 = pit.getString("addrs2");
                }
                zipCode = "";
                if (pit.has("zipcode") && !pit.getString("zipcode").equals("null")) {
                    zipCode = pit.getString("zipcode");
                }
                city = "";
                if (pit.has("city") && !pit.getString("city").equals("null")) {
                    city = pit.getString("city");
                }
                state = "";
                if (pit.has("state") && !pit.getString("state").equals("null")) {
                    state = pit.getString("state");
                }
                country = "";
                if (pit.has("country") && !pit.getString("country").equals("null")) {
                    country = pit.getString("country");
                }
                phoneNumber = "";
                if (pit.has("phonenbr") && !pit.getString("phonenbr").equals("null")) {
                    phoneNumber = pit.getString("phonenbr");
                }
                email = "";
                if (pit.has("email") && !pit.getString("email").equals("null")) {
                    email = pit.getString("email");
                }
                webSite = "";
                if (pit.has("website") && !pit.getString("website").equals("null")) {
                    webSite = pit.getString("website");
                }
                preferred = 0;
                if (pit.has("pref")) {
                    preferred = pit.getInt("pref");
                }
                // Called for every record after name is resolved, so a nameless record passes "".
                location = Location.parseLocationWithAltitude(name, pit);
                certificateTypes = new CertType[] {};
                // The value is read as text and parsed again, which accepts both a nested object
                // and a string holding JSON; e.g. {"types":["Premium","Gold"]} gives [PREMIUM,
                // UNKNOWN], and an object without "types" keeps the empty array.
                if (pit.has("certtypes") && !pit.getString("certtypes").equals("null")) {
                    JSONObject ct = new JSONObject(pit.getString("certtypes"));
                    if (ct.has("types")) {
                        certificateTypes = parseCertTypes(ct.getJSONArray("types"));
                    }
                }


                list.add(new PointOfInterest ( type, source, name, location, regionDescription
                        , addressLine1,addressLine2, zipCode, city, state, country
                        , phoneNumber, email, webSite, preferred, certificateTypes
                ));
            }
        } catch (JSONException | IllegalArgumentException e){
            Log.e("PointOfInterest", e.getMessage() + "\n" + Log.getStackTraceString(e));
            // The new Exception carries the caught message and the caught exception's cause, not
            // the caught exception itself, so its stack trace survives only in the log line above.
            throw new Exception(e.getMessage(), e.getCause());
        }
        return list.toArray(new PointOfInterest[list.size()]);
    }

    /**
     * Matching is case-sensitive: "premium" gives UNKNOWN and a log entry rather than PREMIUM.
     */
    private static CertType parseCertType (String cert) throws IllegalArgumentException {
        CertType ret = CertType.UNKNOWN;
        switch (cert) {
            case "Certificate": ret = CertType.CERTIFICATE; break;
            case "Premium": ret = CertType.PREMIUM; break;
            case "Executive": ret = CertType.EXECUTIVE; break;
            case "CovidClean": ret = CertType.COVID_CLEAN; break;
            default: Log.e("PointOfInterest", "Unknown Point of Intereset Certificate type: " + cert);
        }
        return ret;
    }

    /**
     * Output has the same length and order as the input; getString turns non-text elements into
     * text, so a JSON null element becomes "null" and maps to UNKNOWN.
     */
    static CertType[] parseCertTypes (JSONArray jcta) throws Exception {
        CertType[] ret = new CertType[jcta.length()];
        for (int i = 0; i < jcta.length(); i++) {
            ret[i] = parseCertType(jcta.getString(i));
        }
        return ret;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    /**
     * Returns the internal array itself, so changes made by the caller are seen by this object.
     */
    public CertType[] getCertificateTypes() {
        return certificateTypes;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Integer getPreferred() {
        return preferred;
    }

    public String getRegionDescription() {
        return regionDescription;
    }

    public String getSource() {
        return source;
    }

    public String getState() {
        return state;
    }

    public PointOfInterestType getType() {
        return type;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * type must be non-null here, which the parser ensures by defaulting to UNKNOWN; location and
     * certificate entries may be null and get placeholders.
     */
    public String toString() {
        String loc = "";
        if (location != null) loc = location.toString();

        String ct = "";
        if (certificateTypes != null) for (CertType iterator : certificateTypes) {
            if (iterator == null) {
                ct += "cert type is null ";
            } else {
                ct += iterator.toString() + " ";
            }
        }
        return "PointOfInterest [" +
                "Name=" + name +
                ", Type=" + type.toString() +
                ", Source=" + source +
                ", Location=" + loc +
                ", RegionDescription=" + regionDescription +
                ", AddressLine1=" + addressLine1 +
                ", AddressLine2=" + addressLine2 +
                ", ZipCode=" + zipCode +
                ", City=" + city +
                ", State=" + state +
                ", Country=" + country +
                ", PhoneNumber=" + phoneNumber +
                ", Email=" + email +
                ", WebSite=" + webSite +
                ", Preferred=" + preferred +
                ", CertType=" + ct +
                "]";
    }
}
