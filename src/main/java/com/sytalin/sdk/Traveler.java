/*
 * Holds the first name, last name and email of a booking's traveler, read from JSON by fromJson.
 */
package com.sytalin.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person a travel booking belongs to.
 */
public class Traveler {
    private String firstName;
    private String lastName;
    private String email;

    Traveler(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    static Traveler fromJson(JSONObject json) throws JSONException {
        // optString gives an empty string for a missing key, so a partial object still builds and
        // this line throws no JSONException despite the declared clause.
        return new Traveler(json.optString("firstName"), json.optString("lastName"), json.optString("email"));
    }

    @Override
    public String toString() {
        return "Traveler [FirstName=" + firstName + ", LastName=" + lastName + ", Email=" + email + "]";
    }
}
