/*
 * Models one segment of an itinerary, such as a flight, hotel stay, train or car booking, and
 * builds segments from a JSON array. parseSegments walks the array and hands each object to
 * parseSegment. parseSegment reads every field, turns JSON nulls into empty strings, resolves
 * region codes to names, builds airport Locations and parses the zoned departure and arrival
 * instants, then calls the constructor. Any failure on a single segment makes parseSegments return
 * an empty array, so callers get either every segment or none.
 */
package com.sytalin.sdk;

import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store one segment (flight, train, hotel, etc.) of a customer's itinerary
 */
public class TravelSegment {
	/**
	 * UNKNOWN covers any productType string not listed in parseSegmentType, so an unfamiliar type
	 * does not stop parsing.
	 */
	public enum TravelSegmentType {
		FLIGHT,
		HOTEL,
		TRAIN,
		CAR,
		UNKNOWN
	}

	String travelSegmentKey;
    TravelSegmentType travelSegmentType;
    String locator;
    String departureRegion;
    String departureCity;
    String departureIATA;
    String departureAirportName;
    Location departureAirportLocation;
    String departureCountry;
    /**
     * An absolute instant built from the date string and its time-zone offset; null when either
     * was JSON null. The *Local strings beside it keep the raw local date and time text.
     */
    Date departDateTimeWithTimeZone;
    String departDateLocal;
    String departTimeLocal;
    String arrivalRegion;
    String arrivalCity;
    String arrivalIATA;
    String arrivalAirportName;
    Location arrivalAirportLocation;
    String arrivalCountry;
    Date arrivalDateTimeWithTimeZone;
    String arrivalDateLocal;
    String arrivalTimeLocal;
    /**
     * Read from "transitTime" as a whole number; 0 when the value was JSON null.
     */
    Integer transitTime;
    String supplierCode;
    String supplierName;
    String route;
    String departureGate;
    String departureTerminal;
    String arrivalGate;
    String arrivalTerminal;
    /**
     * These four delay fields stay as empty strings unless the segment has a "delay" object that
     * carries the matching estimate.
     */
    String delayEstimatedDepartureDateLocal;
    String delayEstimatedDepartureTimeLocal;
    String delayEstimatedArrivalDateLocal;
    String delayEstimatedArrivalTimeLocal;

	/**
	 * Only stores its arguments; all defaulting and conversion happen in parseSegment. The
	 * parameter order differs from the field order: travelSegmentKey comes after route.
	 */
	TravelSegment(TravelSegmentType travelSegmentType, String locator,
				  String departureRegion, String departureCity, String departureIATA, String departureAirportName,
				  Location departureAirportLocation, String departureCountry, Date departDateTimeWithTimeZone,
				  String departDateLocal, String departTimeLocal,
				  String arrivalRegion, String arrivalCity, String arrivalIATA, String arrivalAirportName,
				  Location arrivalAirportLocation, String arrivalCountry, Date arrivalDateTimeWithTimeZone,
				  String arrivalDateLocal, String arrivalTimeLocal,
				  Integer transitTime, String supplierCode, String supplierName, String route,
				  String travelSegmentKey,
				  String departureGate, String departureTerminal,
		          String arrivalGate, String arrivalTerminal,
	              String delayEstimatedDepartureDateLocal, String delayEstimatedDepartureTimeLocal,
				  String delayEstimatedArrivalDateLocal, String delayEstimatedArrivalTimeLocal) {
		this.travelSegmentKey = travelSegmentKey;
		this.travelSegmentType = travelSegmentType;
		this.locator = locator;
    	this.departureRegion = departureRegion;
    	this.departureCity = departureCity;
    	this.departureIATA = departureIATA;
    	this.departureAirportName = departureAirportName;
    	this.departureAirportLocation = departureAirportLocation;
    	this.departureCountry = departureCountry;
    	this.departDateTimeWithTimeZone = departDateTimeWithTimeZone;
    	this.departDateLocal = departDateLocal;
    	this.departTimeLocal = departTimeLocal;
    	this.arrivalRegion = arrivalRegion;
    	this.arrivalCity = arrivalCity;
    	this.arrivalIATA = arrivalIATA;
    	this.arrivalAirportName = arrivalAirportName;
    	this.arrivalAirportLocation = arrivalAirportLocation;
    	this.arrivalCountry = arrivalCountry;
    	this.arrivalDateTimeWithTimeZone = arrivalDateTimeWithTimeZone;
    	this.arrivalDateLocal = arrivalDateLocal;
    	this.arrivalTimeLocal = arrivalTimeLocal;
    	this.transitTime = transitTime;
 	 	this.supplierCode = supplierCode;
	 	this.supplierName = supplierName;
    	this.route = route;
	 	this.departureGate = departureGate;
	 	this.departureTerminal = departureTerminal;
		this.arrivalGate = arrivalGate;
		this.arrivalTerminal = arrivalTerminal;
    	this.delayEstimatedDepartureDateLocal = delayEstimatedDepartureDateLocal;
	 	this.delayEstimatedDepartureTimeLocal   = delayEstimatedDepartureTimeLocal;
	 	this.delayEstimatedArrivalDateLocal = delayEstimatedArrivalDateLocal;
	 	this.delayEstimatedArrivalTimeLocal = delayEstimatedArrivalTimeLocal;
  	}

  	/**
  	 * Matching is exact and case-sensitive. Anything else, including lower-case names, yields
  	 * UNKNOWN rather than an exception.
  	 */
  	private static TravelSegmentType parseSegmentType(String typeString) throws IllegalArgumentException {
  		TravelSegmentType type = TravelSegmentType.UNKNOWN;
  		switch(typeString) {
			case "HOTEL":
				type = TravelSegmentType.HOTEL;
				break;
			case "CAR":
				type = TravelSegmentType.CAR;
				break;
  			case "TRAIN":
  				type = TravelSegmentType.TRAIN;
  				break;
  			case "FLIGHT":
  				type = TravelSegmentType.FLIGHT;
  				break;
  			default:
  				break;
  		}
  		return type;
  	}

  	/**
  	 * Most keys are required, and a missing one throws JSONException even when its value may be
  	 * JSON null. Only departureAirportName, arrivalAirportName and delay, along with the four
  	 * fields inside delay, may be absent. JSON and number-format errors (NumberFormatException is
  	 * an IllegalArgumentException) are logged and rethrown as a plain Exception. A ParseException
  	 * from a bad date string is outside that catch and propagates as it is.
  	 */
  	private static TravelSegment parseSegment(android.content.Context context, JSONObject segment) throws Exception  {
	  	try {
	  		// locator
	  		String locator = segment.getString("locator");
	  		// Android's org.json getString returns a JSON null as the text "null". Each string
	  		// field is therefore compared with that text and replaced by an empty string, so
	  		// callers see "" rather than null for absent text.
	  		if (locator.equals("null")) {
				locator = "";
			}

			// travelSegmentType
			TravelSegmentType travelSegmentType = parseSegmentType(segment.getString("productType"));

	 		// departureRegion
	 		String departureRegion = "";
	 		// The region code goes to SytalinUtilities.getCountryNames as a one-element set, and
	 		// the first name returned is used. The region stays empty when the code is null or no
	 		// name comes back.
	 		String departureRegionCode = segment.getString("departureRegionId");
	 		if (!departureRegionCode.equals("null")) {
	 			Set<String> departureRegionCodeSet = new HashSet<String>();
			 	departureRegionCodeSet.add(departureRegionCode);
	 			Set<String> departureRegionNameSet = SytalinUtilities.getCountryNames(context, departureRegionCodeSet);
	 			if (!departureRegionNameSet.isEmpty()) {
		      		departureRegion = departureRegionNameSet.iterator().next();
	 			}
	 		}

	 		// departureCity
	 		String departureCity = segment.getString("departureCity");
	 		if (departureCity.equals("null")) {
				departureCity = "";
			}

	 		// departureIATA
	 		String departureIATA = segment.getString("departureIATA");
	 		if (departureIATA.equals("null")) {
				departureIATA = "";
			}

	 		// departureAirportName & departureAirportLocation
	 		String departureAirportName = "";
	 		Location departureAirportLocation = null;
	 		// Coordinates are read only when the name key exists. In that case both the longitude
	 		// and latitude keys must exist too, or getString throws.
	 		if (segment.has("departureAirportName")) {
	 			departureAirportName = segment.getString("departureAirportName");
			 	if (departureAirportName.equals("null")) {
					departureAirportName = "";
				}
		 		// The Location is created whenever the name key exists. It is therefore non-null
		 		// but keeps its default coordinates when either coordinate is JSON null. Without
		 		// the name key it stays null.
		 		departureAirportLocation = new Location("");
			 	if (!segment.getString("departureAirportLongitude").equals("null") && !segment.getString("departureAirportLatitude").equals("null")) {
			 		// Values are parsed as float and then widened to double by the setters, so
			 		// precision is that of a float. Text that is not a number throws
			 		// NumberFormatException.
			 		Float lon = Float.parseFloat(segment.getString("departureAirportLongitude"));
			 		Float lat = Float.parseFloat(segment.getString("departureAirportLatitude"));
			 		departureAirportLocation.setLongitude(lon);
			 		departureAirportLocation.setLatitude(lat);
			 	}
	 		}

	 		// departureCountry
	 		String departureCountry = segment.getString("departureCountry");
	 		if (departureCountry.equals("null")) {
				departureCountry = "";
			}

	 		// departureDateTimeWithTimeZone
	 		Date departDateTimeWithTimeZone = null;
	 		// The departureDateTime object is required, with "date" and "timezone" members, and
	 		// the instant is built only when both are non-null.
	 		JSONObject departureDateTime   = segment.getJSONObject("departureDateTime");
	    	String departDateString = departureDateTime.getString("date");
	    	String timeZoneString = departureDateTime.getString("timezone");
	    	if (!departDateString.equals("null") && !timeZoneString.equals("null")) {
		    	// The pattern expects a single space between the date and the time.
		    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		    	// The offset text is appended to "GMT", so "+02:00" gives "GMT+02:00" and a wall
		    	// time of 10:00:00 becomes 08:00:00 UTC. TimeZone.getTimeZone falls back to GMT
		    	// for text it cannot read, so an unreadable offset is treated as zero.
		    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+timeZoneString));
		    	// parse starts at the beginning of the string and ignores trailing text; a string
		    	// that does not match the pattern throws ParseException.
		    	departDateTimeWithTimeZone = dateFormat.parse(departDateString);
		 	}

		 	// departDateLocal
		 	String departDateLocal = segment.getString("departureDate");
			if (departDateLocal.equals("null")) {
				departDateLocal = "";
			}
			// departTimeLocal
			String departTimeLocal = segment.getString("departureTime");
			if (departTimeLocal.equals("null")) {
				departTimeLocal = "";
			}

		 	// arrivalRegion
		 	String arrivalRegion = "";
	 		String arrivalRegionCode = segment.getString("arrivalRegionId");
	 		if (!arrivalRegionCode.equals("null")) {
	 			Set<String> arrivalRegionCodeSet = new HashSet<String>();
			 	arrivalRegionCodeSet.add(arrivalRegionCode);
	 			Set<String> arrivalRegionNameSet = SytalinUtilities.getCountryNames(context, arrivalRegionCodeSet);
	 			if (!arrivalRegionNameSet.isEmpty()) {
		      		arrivalRegion = arrivalRegionNameSet.iterator().next();
	 			}
	 		}

		 	// arrivalCity
		 	String arrivalCity = segment.getString("arrivalCity");
	 		if (arrivalCity.equals("null")) {
				arrivalCity = "";
			}

	 		// arrivalIATA
	 		String arrivalIATA = segment.getString("arrivalIATA");
	 		if (arrivalIATA.equals("null")) {
				arrivalIATA = "";
			}

	 		// arrivalAirportName & arrivalAirportLocation
	 		String arrivalAirportName = "";
	 		Location arrivalAirportLocation = null;
	 		if (segment.has("arrivalAirportName")) {
		 		arrivalAirportName = segment.getString("arrivalAirportName");
			 	if (arrivalAirportName.equals("null")) {
					arrivalAirportName = "";
				}
		 		arrivalAirportLocation = new Location("");
			 	if (!segment.getString("arrivalAirportLongitude").equals("null") && !segment.getString("arrivalAirportLatitude").equals("null")) {
			 		Float lon = Float.parseFloat(segment.getString("arrivalAirportLongitude"));
			 		Float lat = Float.parseFloat(segment.getString("arrivalAirportLatitude"));
			 		arrivalAirportLocation.setLongitude(lon);
			 		arrivalAirportLocation.setLatitude(lat);
			 	}
	 		}

	 		// arrivalCountry
	 		String arrivalCountry = segment.getString("arrivalCountry");
	 		if (arrivalCountry.equals("null")) {
				arrivalCountry = "";
			}

	 		// arrivalDateTimeWithTimeZone
	 		Date arrivalDateTimeWithTimeZone = null;
	 		JSONObject arrivalDateTime   = segment.getJSONObject("arrivalDateTime");
	    	String arrivalDateString = arrivalDateTime.getString("date");
	    	// timeZoneString is reused from the departure step, but it is overwritten here before
	    	// use, so the departure offset never reaches the arrival instant.
	    	timeZoneString = arrivalDateTime.getString("timezone");
	    	if (!arrivalDateString.equals("null") && !timeZoneString.equals("null")) {
		    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+timeZoneString));
		    	arrivalDateTimeWithTimeZone = dateFormat.parse(arrivalDateString);
		 	}

		 	// arrivalDateLocal
		 	String arrivalDateLocal = segment.getString("arrivalDate");
			if (arrivalDateLocal.equals("null")) {
				arrivalDateLocal = "";
			}
			// arrivalTimeLocal
			String arrivalTimeLocal = segment.getString("arrivalTime");
			if (arrivalTimeLocal.equals("null")) {
				arrivalTimeLocal = "";
			}


	 		// transitTime
	 		Integer transitTime = 0;
	 		String transitTimeString = segment.getString("transitTime");
	 		if (!transitTimeString.equals("null")) {
				transitTime = Integer.parseInt(transitTimeString);
			}

	 		// supplierCode
	 		String supplierCode = segment.getString("supplierCode");
	 		if (supplierCode.equals("null")) {
				supplierCode = "";
			}

	 		// supplierName
	 		String supplierName = segment.getString("supplierName");
	 		if (supplierName.equals("null")) {
				supplierName = "";
			}

		 	// route
		 	String route = segment.getString("route");
		 	if (route.equals("null")) {
				route = "";
			}

		 	// travelSegmentKey
		 	String travelSegmentKey = segment.getString("travelSegmentKey");
		 	if (travelSegmentKey.equals("null")) {
				travelSegmentKey = "";
			}

		 	// departureGate
		 	String departureGate = segment.getString("departureGate");
		 	if (departureGate.equals("null")) {
				departureGate = "";
			}

		 	// departureTerminal
		 	String departureTerminal = segment.getString("departureTerminal");
		 	if (departureTerminal.equals("null")) {
				departureTerminal = "";
			}

		 	// arrivalGate
		 	String arrivalGate = segment.getString("arrivalGate");
		 	if (arrivalGate.equals("null")) {
				arrivalGate = "";
			}

		 	// arrivalTerminal
		 	String arrivalTerminal = segment.getString("arrivalTerminal");
		 	if (arrivalTerminal.equals("null")) {
				arrivalTerminal = "";
			}

            // delays
		 	String delayEstimatedDepartureDateLocal = "";
		 	String delayEstimatedDepartureTimeLocal = "";
		 	String delayEstimatedArrivalDateLocal   = "";
		 	String delayEstimatedArrivalTimeLocal   = "";
            // optJSONObject returns null when "delay" is missing or is not an object, so a JSON
            // null delay leaves all four estimates empty.
            JSONObject delay = segment.optJSONObject("delay");
		 	if (delay != null && !delay.equals("null")) {
                // Each estimate inside delay is optional; an absent key and a JSON null both leave
                // the empty string.
                if (delay.has("estimatedDepartureDate")) {
                    delayEstimatedDepartureDateLocal = delay.getString("estimatedDepartureDate");
                    if (delayEstimatedDepartureDateLocal.equals("null")) {
                        delayEstimatedDepartureDateLocal = "";
                    }
                }
                if (delay.has("estimatedDepartureTime")) {
                    delayEstimatedDepartureTimeLocal = delay.getString("estimatedDepartureTime");
                    if (delayEstimatedDepartureTimeLocal.equals("null")) {
                        delayEstimatedDepartureTimeLocal = "";
                    }
                }
                if (delay.has("estimatedArrivalDate")) {
                    delayEstimatedArrivalDateLocal = delay.getString("estimatedArrivalDate");
                    if (delayEstimatedArrivalDateLocal.equals("null")) {
                        delayEstimatedArrivalDateLocal = "";
                    }
                }
                if (delay.has("estimatedArrivalTime")) {
                    delayEstimatedArrivalTimeLocal = delay.getString("estimatedArrivalTime");
                    if (delayEstimatedArrivalTimeLocal.equals("null")) {
                        delayEstimatedArrivalTimeLocal = "";
                    }
                }

		 	}

			return new TravelSegment(
				travelSegmentType, locator,
		 		departureRegion, departureCity, departureIATA, departureAirportName,
		 		departureAirportLocation, departureCountry, departDateTimeWithTimeZone,
                departDateLocal, departTimeLocal,
		 		arrivalRegion, arrivalCity, arrivalIATA, arrivalAirportName,
		 		arrivalAirportLocation, arrivalCountry, arrivalDateTimeWithTimeZone,
                arrivalDateLocal, arrivalTimeLocal,
		 		transitTime, supplierCode, supplierName, route,
		 		travelSegmentKey,
		 		departureGate, departureTerminal,
		 		arrivalGate, arrivalTerminal,
		 		delayEstimatedDepartureDateLocal, delayEstimatedDepartureTimeLocal,
		 		delayEstimatedArrivalDateLocal, delayEstimatedArrivalTimeLocal
		    );
	    } catch (JSONException | IllegalArgumentException x) {
	    	// Logs every time, whereas parseSegments logs only when Sytalin.loggingEnabled is set.
	    	android.util.Log.e("TravelSegment", x.getMessage()+"\n"+android.util.Log.getStackTraceString(x));
	    	// The new Exception carries x.getCause() rather than x itself, so when x has no cause,
	    	// the trace of the parse failure appears only in the log above.
	    	throw new Exception(x.getMessage(), x.getCause());
	    }
  	}

  	/**
  	 * Parses the elements in order. The first failure of any kind, including an element that is
  	 * not an object, drops the whole result and returns an empty array, never null. Although the
  	 * method declares Exception, parsing exceptions are caught here.
  	 */
  	static TravelSegment[] parseSegments(android.content.Context context, JSONArray segments) throws Exception {

    	try {
	    	ArrayList<TravelSegment> segmentsList = new ArrayList<TravelSegment>();
	    	for ( int i = 0; i < segments.length(); i++ ) {
		       	segmentsList.add(TravelSegment.parseSegment(context, segments.getJSONObject(i)));
	    	}
	    	return segmentsList.toArray(new TravelSegment[segmentsList.size()]);
	    } catch (Exception e) {
	    	if (Sytalin.loggingEnabled) {
		    	android.util.Log.e("TravelSegment", e.getMessage() + "\n"+android.util.Log.getStackTraceString(e));
	    	}
	    	// A caller cannot tell a failure from an empty input array, because both give a
	    	// zero-length result.
	    	return new TravelSegment[0];
	    }
  	}

  	/**
  	 * Null when the segment had no arrivalAirportName key; otherwise non-null, possibly with
  	 * default coordinates.
  	 */
  	public Location getArrivalAirportLocation() {
		return arrivalAirportLocation;
	}

	public String getArrivalAirportName() {
		return arrivalAirportName;
	}

	public String getArrivalCity() {
		return arrivalCity;
	}

	public String getArrivalCountry() {
		return arrivalCountry;
	}

	public String getArrivalDateLocal() {
		return arrivalDateLocal;
	}

	/**
	 * Null when the arrival date or its time zone was JSON null.
	 */
	public Date getArrivalDateTimeWithTimeZone() {
		return arrivalDateTimeWithTimeZone;
	}

	public String getArrivalGate() {
		return arrivalGate;
	}

	public String getArrivalIATA() {
		return arrivalIATA;
	}

	public String getArrivalRegion() {
		return arrivalRegion;
	}

	public String getArrivalTerminal() {
		return arrivalTerminal;
	}

	public String getArrivalTimeLocal() {
		return arrivalTimeLocal;
	}

	public String getDelayEstimatedArrivalDateLocal() {
		return delayEstimatedArrivalDateLocal;
	}

	public String getDelayEstimatedArrivalTimeLocal() {
		return delayEstimatedArrivalTimeLocal;
	}

	public String getDelayEstimatedDepartureDateLocal() {
		return delayEstimatedDepartureDateLocal;
	}

	public String getDelayEstimatedDepartureTimeLocal() {
		return delayEstimatedDepartureTimeLocal;
	}

	public String getDepartDateLocal() {
		return departDateLocal;
	}

	public Date getDepartDateTimeWithTimeZone() {
		return departDateTimeWithTimeZone;
	}

	public String getDepartTimeLocal() {
		return departTimeLocal;
	}

	/**
	 * Null when the segment had no departureAirportName key.
	 */
	public Location getDepartureAirportLocation() {
		return departureAirportLocation;
	}

	public String getDepartureCity() {
		return departureCity;
	}

	public String getDepartureCountry() {
		return departureCountry;
	}

	public String getDepartureGate() {
		return departureGate;
	}

	public String getDepartureIATA() {
		return departureIATA;
	}

	public String getDepartureRegion() {
		return departureRegion;
	}

	public String getDepartureTerminal() {
		return departureTerminal;
	}

	public String getDeparturelAirportName() {
		return departureAirportName;
	}

	public String getLocator() {
		return locator;
	}

	public String getRoute() {
		return route;
	}

	public String getSupplierCode() {
		return supplierCode;
	}

	public String getSupplierName() {
		return supplierName;
	}

	/**
	 * Never null for segments built by parseSegment; 0 stands for a JSON null transit time.
	 */
	public Integer getTransitTime() {
		return transitTime;
	}

	public String getTravelSegmentKey() {
		return travelSegmentKey;
	}

	/**
	 * Never null for segments built by parseSegment, because parseSegmentType falls back to
	 * UNKNOWN.
	 */
	public TravelSegmentType getTravelSegmentType() {
		return travelSegmentType;
	}

    // Utility methods
    @Override
    public String toString() {
		// Locations may be null when the airport names were absent, so they are converted only
		// when present, and the dates go through String.valueOf for the same reason. transitTime
		// and travelSegmentType are called directly, which relies on parseSegment never leaving
		// them null.
		String depLocation = "";
		if (departureAirportLocation != null) {
			depLocation = departureAirportLocation.toString();
		}
		String arrLocation = "";
		if (arrivalAirportLocation != null) {
			arrLocation = arrivalAirportLocation.toString();
		}
        return "TravelSegment [TravelSegmentType="+travelSegmentType.toString()+", Locator="+locator+
        		", DepartureRegion="+departureRegion+", DepartureCity="+departureCity+", DepartureIATA="+departureIATA+", DeparturelAirportName="+departureAirportName+
        		", DepartureAirportLocation="+depLocation+", DepartureCountry="+departureCountry+", DepartDateTimeWithTimeZone="+String.valueOf(departDateTimeWithTimeZone)+
        		", DepartDateLocal="+departDateLocal+", DepartTimeLocal="+departTimeLocal+
        		", ArrivalRegion="+arrivalRegion+", ArrivalCity="+arrivalCity+", ArrivalIATA="+arrivalIATA+", ArrivalAirportName="+arrivalAirportName+
        		", ArrivalAirportLocation="+arrLocation+", ArrivalCountry="+arrivalCountry+", ArrivalDateTimeWithTimeZone="+String.valueOf(arrivalDateTimeWithTimeZone)+
        		", ArrivalDateLocal="+arrivalDateLocal+", ArrivalTimeLocal="+arrivalTimeLocal+
        		", TransitTime="+transitTime.toString()+", SupplierCode="+supplierCode+", SupplierName="+supplierName+", Route="+route+
        		", TravelSegmentKey="+travelSegmentKey+", DepartureGate="+departureGate+", DepartureTerminal="+departureTerminal+
        		", ArrivalGate="+arrivalGate+", ArrivalTerminal="+arrivalTerminal+
        		", DelayEstimatedDepartureDateLocal="+delayEstimatedDepartureDateLocal+", DelayEstimatedDepartureTimeLocal="+delayEstimatedDepartureTimeLocal+
        		", DelayEstimatedArrivalDateLocal="+delayEstimatedArrivalDateLocal+", DelayEstimatedArrivalTimeLocal="+delayEstimatedArrivalTimeLocal+"]";
    }

}
