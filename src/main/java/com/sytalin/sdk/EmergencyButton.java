/*
 * Holds one custom assistance button and builds a list of such buttons from a JSON array.
 * parseButtons reads each array element, turns its type string into a SubType through
 * parseSubType, and passes the fields to the constructor. The constructor prefixes the phone
 * number with a plus sign and fixes the assistance type to CUSTOM. The getters return the stored
 * values unchanged.
 */
package com.sytalin.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold data for a custom button in the customer's Assistance List.
 */
class EmergencyButton {

	private int key;
	private AssistanceInformation.Type assistanceType;
	private AssistanceInformation.SubType subType;
	private String buttonText;
	private String emergencyPhoneNumber;
	private boolean includeCallOnly;

    /**
     * A non-empty number gains a leading "+", so "123" is stored as "+123"; a null or empty number
     * is stored as given. Every instance gets Type.CUSTOM, whatever its subtype.
     */
    EmergencyButton(String emergencyPhoneNumber, String buttonText, int key, AssistanceInformation.SubType subType, Boolean includeCallOnly) {
		if ( emergencyPhoneNumber!=null && emergencyPhoneNumber.length()>0 ) {
			emergencyPhoneNumber = "+"+emergencyPhoneNumber;
		}
		this.key = key;
		this.assistanceType = AssistanceInformation.Type.CUSTOM;
		this.subType = subType;
		this.buttonText = buttonText;
		this.emergencyPhoneNumber = emergencyPhoneNumber;
		this.includeCallOnly = includeCallOnly;
  	}

    // helper to create a SubType from a string
    private static AssistanceInformation.SubType parseSubType( String assistanceInformationType ) throws IllegalArgumentException {
        AssistanceInformation.SubType assistanceInformationSubType;
        // Matching is exact and case-sensitive, so "medical" in lower case falls to the default
        // branch and throws.
        switch( assistanceInformationType ) {
            case "SECURITY" :
                assistanceInformationSubType = AssistanceInformation.SubType.SECURITY;
                break;
            case "MEDICAL" :
                assistanceInformationSubType = AssistanceInformation.SubType.MEDICAL;
                break;
            case "GENERAL" :
                assistanceInformationSubType = AssistanceInformation.SubType.GENERAL;
                break;
            default:
                throw new IllegalArgumentException("Unknown Assistant Information SubType: " + assistanceInformationType);
        }
        return assistanceInformationSubType;
    }

    // Parse the array of custom buttons
    static ArrayList<EmergencyButton> parseButtons( JSONArray custom ) {
        ArrayList<EmergencyButton> returnList = new ArrayList<EmergencyButton>();
        try {
            for ( int i = 0; i < custom.length(); i++ ) {
				JSONObject button = custom.getJSONObject(i);
				EmergencyButton emergencyButton = new EmergencyButton(
					button.getString("emergencyPhoneNumber"),
					button.getString("buttonText"),
					button.getInt("key"),
					EmergencyButton.parseSubType(button.getString("type")),
					button.getBoolean("includeCallOnly")
				);
	            returnList.add(emergencyButton);
            }
        } catch (JSONException e) {
            return null;
        }
        return returnList;
    }


    public int getKey() {
		return key;
	}

    public AssistanceInformation.Type getAssistanceType() {
		return this.assistanceType;
	}

    public AssistanceInformation.SubType getSubType() {
        return this.subType;
    }

    public String getEmergencyPhoneNumber() {
		return emergencyPhoneNumber;
	}

    public String getButtonText() {
        return buttonText;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getIncludeCallOnly() {
        return includeCallOnly;
    }


    // Utility methods
    @Override
    public String toString() {
        return "EmergencyButton [key=" + key + ", assistanceType=" + assistanceType.toString() +
        		", buttonText="+ buttonText +", emergencyPhoneNumber="+emergencyPhoneNumber+"], type="+subType +", includeCallOnly=" +includeCallOnly;
    }

}
