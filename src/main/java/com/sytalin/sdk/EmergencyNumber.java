/*
 * Holds one emergency phone number tied to a country code, and picks one police, one fire and one
 * medical number for the device's location. parseNumbers flattens a JSON response into entries
 * tagged "mcc" or "isocode". selectForLocation compares those tags and codes with the country
 * codes read from the device and returns copies of the chosen entries. The type string given to
 * the constructor sets the button text and assistance type, so each entry carries its label with
 * no further lookup.
 */
package com.sytalin.sdk;

import android.telephony.TelephonyManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold data for a regional Emergency Number returned by API
 */
class EmergencyNumber {

	private String countryCodeType;
	private String countryCode;
    private String emergencyType;
    private AssistanceInformation.Type assistanceType;
	private String buttonText;
	private String emergencyPhoneNumber;

    /**
     * This order sets the order in which parseNumbers adds the entries for each country. Each name
     * is also the JSON key read for that number.
     */
    public static String[] emergencyTypes =  { "police", "fire", "medical" };

    /**
     * Copies every field, including the derived buttonText and assistanceType, so nothing is
     * derived again.
     */
    EmergencyNumber(EmergencyNumber en) {
	    this.countryCodeType = en.getCountryCodeType();
	    this.countryCode = en.getCountryCode();
	    this.emergencyType = en.getEmergencyType();
	    this.assistanceType = en.getAssistanceType();
	    this.buttonText = en.getButtonText();
	    this.emergencyPhoneNumber = en.getEmergencyPhoneNumber();	    
    }
    
    EmergencyNumber(String countryCodeType, String countryCode, String emergencyType, String emergencyPhoneNumber) {
		this.countryCodeType = countryCodeType;
		this.countryCode = countryCode;
        this.emergencyType = emergencyType;
        // Only these three exact lower-case strings set buttonText and assistanceType; any other
        // value, or null, leaves both null. Entries built by parseNumbers always use one of the
        // three.
        if (this.emergencyType != null && this.emergencyType.equals("police")) {
            this.buttonText = "Police";
            this.assistanceType = AssistanceInformation.Type.POLICE;
        } else if (this.emergencyType != null && this.emergencyType.equals("fire")) {
            this.buttonText = "Fire";
            this.assistanceType = AssistanceInformation.Type.FIRE;
        } else if (this.emergencyType != null && this.emergencyType.equals("medical")) {
            this.buttonText = "Medical";
            this.assistanceType = AssistanceInformation.Type.MEDICAL;
        }

		this.emergencyPhoneNumber = emergencyPhoneNumber;
    }

    // Given a list of available EmergencyNumber and a context
    // use the device's country codes to select the appropriate ones to be
    // displayed.
    static ArrayList<EmergencyNumber> selectForLocation(android.content.Context context, ArrayList<EmergencyNumber> allEnumbers) {
        ArrayList<EmergencyNumber> returnList = new ArrayList<>();

        EmergencyNumber isoCodePolice = null;
        EmergencyNumber isoCodeFire = null;
        EmergencyNumber isoCodeMedical = null;
        EmergencyNumber mccPolice = null;
        EmergencyNumber mccFire = null;
        EmergencyNumber mccMedical = null;

        // Get phone location
        TelephonyManager tm = (TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // An empty network country code becomes null, so no "isocode" entry can equal it. Both
        // codes are upper-cased with a fixed locale, so matching does not depend on the device's
        // language settings.
        String networkIsoCode = DeviceInfoCollector.getCountryCode(context).equals("") ? null : DeviceInfoCollector.getCountryCode(context).toUpperCase(java.util.Locale.US);
        // A null result stays null, and equals() never matches null, so in that case every "mcc"
        // entry is skipped.
        String simIsoCode = DeviceInfoCollector.getMobileCountryCode( tm ) == null ? null : DeviceInfoCollector.getMobileCountryCode( tm ).toUpperCase(java.util.Locale.US);

        // Check each available EmergencyNumber
        for (EmergencyNumber eNumber: allEnumbers) {

            // check for match on ISO country code
            if( eNumber.getCountryCodeType() != null && eNumber.getCountryCodeType().equals("isocode") &&
                ( (eNumber.getCountryCode() != null && eNumber.getCountryCode().equals(networkIsoCode )) && (eNumber.getEmergencyPhoneNumber() != null && eNumber.getEmergencyPhoneNumber().length() > 0)) ) {
                // If several entries match the same code and type, each later one overwrites the
                // earlier, so the last match in allEnumbers wins. Entries with a null or empty
                // phone number never reach this point.
                if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("police") ) {
                    isoCodePolice = eNumber;
                } else if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("fire") ) {
                    isoCodeFire = eNumber;
                } else if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("medical") ) {
                    isoCodeMedical = eNumber;
                }
            }

            // check for match on Mobile Country Code
            if( eNumber.getCountryCodeType() != null && eNumber.getCountryCodeType().equals("mcc") &&
               ( (eNumber.getCountryCode() != null && eNumber.getCountryCode().equals(simIsoCode)) && (eNumber.getEmergencyPhoneNumber() != null && eNumber.getEmergencyPhoneNumber().length() > 0)) ) {
                // MCC matches follow the same last-wins rule but use their own slots, so ISO and
                // MCC results never overwrite each other.
                if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("police") ) {
                    mccPolice = eNumber;
                } else if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("fire") ) {
                    mccFire = eNumber;
                } else if( eNumber.getEmergencyType() != null && eNumber.getEmergencyType().equals("medical") ) {
                    mccMedical = eNumber;
                }
            }
        }

        // Now set the available numbers into the returnList.
        // ISO values override MCC

        if( isoCodePolice != null ) {
            // Copies are added, so the returned list shares no objects with allEnumbers.
            EmergencyNumber n = new EmergencyNumber(isoCodePolice);
            returnList.add(n);
        } else if( mccPolice != null ) {
            EmergencyNumber n = new EmergencyNumber(mccPolice);
            returnList.add(n);
        }

        if( isoCodeFire != null ) {
            EmergencyNumber n = new EmergencyNumber(isoCodeFire);
            returnList.add(n);
        } else if( mccFire != null ) {
            EmergencyNumber n = new EmergencyNumber(mccFire);
            returnList.add(n);
        }

        if( isoCodeMedical != null ) {
            EmergencyNumber n = new EmergencyNumber(isoCodeMedical);
            returnList.add(n);
        } else if( mccMedical != null ) {
            EmergencyNumber n = new EmergencyNumber(mccMedical);
            returnList.add(n);
        }

        // An empty list, not null, when nothing matches.
        return returnList;

    }

    /**
     * Expects "mcc" and "isoCode2" objects, each mapping a country code to an object with
     * "police", "fire" and "medical" strings. Each country yields three entries, and all MCC
     * entries come before all ISO ones. Example: "mcc" and "isoCode2" each holding "XY" with
     * police "1", fire "2" and medical "3" give six entries, the first being ("mcc", "XY",
     * "police", "1") and the fourth ("isocode", "XY", "police", "1").
     */
    static ArrayList<EmergencyNumber> parseNumbers( JSONObject emergencyNumbers ) {
        ArrayList<EmergencyNumber> returnList = new ArrayList<EmergencyNumber>();
        try {

            JSONObject mccEmergencyNumbers = emergencyNumbers.getJSONObject("mcc");
            JSONArray mccCountryCodes = mccEmergencyNumbers.names();
            for (int i = 0; i < mccCountryCodes.length(); i++) {
                String countyCode = (String)mccCountryCodes.get(i);
                JSONObject mccCountyCodeObject = mccEmergencyNumbers.getJSONObject(countyCode);
                for (String emergencyType: emergencyTypes) {
					// A missing key for any of the three types throws JSONException, which makes
					// the whole method return null rather than a partial list.
					String emergencyPhoneNumber = mccCountyCodeObject.getString(emergencyType);
					EmergencyNumber eNumber = new EmergencyNumber("mcc", countyCode, emergencyType, emergencyPhoneNumber);
					returnList.add(eNumber);
                }
            }

            JSONObject isoEmergencyNumbers = emergencyNumbers.getJSONObject("isoCode2");
            JSONArray isoCodes = isoEmergencyNumbers.names();
            for (int i = 0; i < isoCodes.length(); i++) {
                String countyCode = (String)isoCodes.get(i);
                JSONObject isoCountryCodeObject = isoEmergencyNumbers.getJSONObject(countyCode);
                for (String emergencyType: emergencyTypes) {
					String emergencyPhoneNumber = isoCountryCodeObject.getString(emergencyType);
					// The tag is "isocode" even though the JSON member is "isoCode2", and
					// selectForLocation tests for this exact tag.
					EmergencyNumber eNumber = new EmergencyNumber("isocode", countyCode, emergencyType, emergencyPhoneNumber);
					returnList.add(eNumber);
                }
            }
            
    
        } catch (JSONException e) {
            // Null tells the caller the input was malformed; entries already parsed are dropped.
            return null;
        }
        return returnList;
    }

    public String getCountryCodeType() {
		return this.countryCodeType;
	}

    public String getCountryCode() {
		return this.countryCode;
	}

    public String getEmergencyType() { return this.emergencyType; }

    /**
     * Null for an entry built with an emergency type other than the three known ones.
     */
    public AssistanceInformation.Type getAssistanceType() {
    	return this.assistanceType;
    }
    
    public String getEmergencyPhoneNumber() {
		return emergencyPhoneNumber;
	}

    public String getButtonText() {
        return buttonText;
    }


    // Utility methods
    @Override
    public String toString() {
        return "EmergencyNumber [countryCodeType=" + countryCodeType + ", countryCode=" +countryCode + ", emergencyType=" +
			this.emergencyType + ", AssistanceType=" + this.assistanceType.toString() + ", buttonText="+ buttonText +", emergencyPhoneNumber="+emergencyPhoneNumber+"]";
    }

}
