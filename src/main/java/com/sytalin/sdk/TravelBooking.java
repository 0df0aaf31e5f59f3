/*
 * Holds one traveler and that traveler's travel segments, built from a JSON object by fromJson;
 * the getters return the stored objects themselves.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelBooking {

	private Traveler traveler;
	private TravelSegment[] segments;

	TravelBooking(Traveler traveler, TravelSegment[] segments) {
		this.traveler = traveler;
		this.segments = segments;
	}

	/**
	 * Reads "traveler" as an object and "travelBookings" as an array. A JSON or argument error is
	 * logged and rethrown as a plain Exception carrying the original message and the original's
	 * cause.
	 */
	static TravelBooking fromJson(Context context, JSONObject jsonObject) throws Exception {
		try {
			Traveler traveler = Traveler.fromJson(jsonObject.getJSONObject("traveler"));
			TravelSegment[] segments = TravelSegment.parseSegments(context, jsonObject.getJSONArray("travelBookings"));
			return new TravelBooking(traveler, segments);
		} catch (JSONException | IllegalArgumentException e) {
			Log.e("TravelBooking", e.getMessage()+"\n"+Log.getStackTraceString(e));
			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	public TravelSegment[] getTravelSegments() {
		return segments;
	}

	public Traveler getTraveler() {
		return traveler;
	}

	@Override
	public String toString() {
		String segmentsToString = "";
		// A null segment array prints as no segments, and each segment is followed by a space.
		if (segments != null) {
			for (TravelSegment segment : segments) {
				segmentsToString += segment.toString() + " ";	
			}
		}
		return "TravelBooking [Traveler="+traveler.toString()+"TravelSegments="+segmentsToString+"]";
	}

}
