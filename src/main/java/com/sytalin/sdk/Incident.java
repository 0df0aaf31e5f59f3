package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of Incident are used for conveying incident information such as description on what is
 * happening somewhere.
 */
public class Incident {

    /**
     * individual severity levels.
     */
    public enum Severity {
        /**
         * Low severity
         */
        LOW,
        /**
         * Medium severity
         */
        MEDIUM,
        /**
         * High severity
         */
        HIGH
    }

    private String Advice;
    private String AdviceNative;
    private String Content;
    private String ContentNative;
    private CustomThreatType[] CustomThreatTypes;
    private Date Date;
    private String Key;
    private Location[] Locations;
    private String[] Regions;
    private Severity SeverityType;
    private Sytalin.ThreatType[] ThreatTypes;
    private String Heading;
    private String HeadingNative;
    private SourceCreator sourceCreator;

    Incident(String key, Date date, Sytalin.ThreatType[] threatTypes, CustomThreatType[] customThreatTypes,
             Severity severity, String heading, String content, String advice, final String headingNative,
             String contentNative, String adviceNative, String[] regions, Location[] locations, SourceCreator sourceCreator) {
        super();
        this.Key = key;
        this.Date = date;
        this.ThreatTypes = threatTypes;
        this.CustomThreatTypes = customThreatTypes;
        this.SeverityType = severity;
        this.Heading = heading;
        this.Content = content;
        this.Advice = advice;
        this.HeadingNative = headingNative;
        this.ContentNative = contentNative;
        this.AdviceNative = adviceNative;
        this.Regions = regions;
        this.Locations = locations;
        this.sourceCreator = sourceCreator;

    }

    /**
     * Maps severity codes "1", "2" and "3" to LOW, MEDIUM and HIGH. Any other code throws, and
     * parseIncidents turns that into a failure of the whole batch.
     */
    private static Severity parseSeverity(String severity) throws IllegalArgumentException {
        Severity retVal;
        switch(severity){
            case "1":
                retVal = Severity.LOW;
                break;
            case "2":
                retVal = Severity.MEDIUM;
                break;
            case "3":
                retVal = Severity.HIGH;
                break;
            default:
                throw new IllegalArgumentException("Unknown Incident severity: "+severity);
        }
        return retVal;
    }

    /**
     * Returns an empty array for null or empty input. Every key read below is required. A missing
     * key or unknown severity is logged and rethrown as a plain Exception, and an unparsable date
     * propagates as is. Either way, no incidents are returned and no incident is skipped on its
     * own.
     */
    static Incident[] parseIncidents(Context context, JSONArray jsonIncidents) throws Exception {
        Incident[] emptyResult = new Incident[0];
        if(jsonIncidents==null || jsonIncidents.length()==0) return emptyResult;

        try {
            Incident[] incidents = new Incident[jsonIncidents.length()];
            for (int incidentIdx = 0; incidentIdx < jsonIncidents.length(); incidentIdx++) {
                JSONObject jsonIncident = jsonIncidents.getJSONObject(incidentIdx);
                String key = jsonIncident.getString("key");
                String dateStr = jsonIncident.getString("lastPublicationTime");
                // Only the leading yyyy-MM-dd part of lastPublicationTime is read, as midnight
                // UTC, because parse ignores any trailing text. epochTime below is in seconds, so
                // multiplying by 1000 gives the milliseconds Date expects: 1500 becomes 1500000.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(dateStr);
                // epochTime, when present, overrides the publication date
                if (jsonIncident.has("epochTime"))
                    date = new Date(1000 * jsonIncident.getLong("epochTime"));
                Severity severity = parseSeverity(jsonIncident.getString("severity"));
                String heading = jsonIncident.getString("description");
                String content = jsonIncident.getString("text");
                String advice = jsonIncident.getString("advice");
                String headingNative = jsonIncident.getString("descriptionnative");
                String contentNative = jsonIncident.getString("textnative");
                String adviceNative = jsonIncident.getString("advicenative");

                JSONArray locationsArray = jsonIncident.getJSONArray("locations");
                Location[] locations = new Location[locationsArray.length()];
                for (int i = 0; i < locationsArray.length(); i++) {
                    locations[i] = Location.parseLocationWithRadius((JSONObject) locationsArray.get(i));
                }

                JSONArray jsonRegions = jsonIncident.getJSONArray("regions");
                String[] regions = new String[jsonRegions.length()];
                for (int i = 0; i < jsonRegions.length(); i++) {
                    // Only each region's description is kept. Any other fields of the region are
                    // dropped.
                    regions[i] = ((JSONObject) jsonRegions.get(i)).getString("description");
                }

                // eventclasstypes feed the deprecated ThreatTypes, while eventthreattypes below
                // feed CustomThreatTypes.
                JSONArray jsonThreatTypeIDs = jsonIncident.getJSONArray("eventclasstypes");
                Sytalin.ThreatType[] threatTypes = new Sytalin.ThreatType[jsonThreatTypeIDs.length()];
                for (int i = 0; i < jsonThreatTypeIDs.length(); i++) {
                    JSONObject threatTypeID = (JSONObject) jsonThreatTypeIDs.get(i);
                    threatTypes[i] = ThreatTypeUtil.parseThreatType(threatTypeID.getString("id"));
                }

                JSONArray jsonCustomThreatTypeIDs = jsonIncident.getJSONArray("eventthreattypes");
                // resolveThreatTypes reads and decrypts the threat type file once per incident. It
                // returns an empty array instead of throwing, so bad threat type data never fails
                // the batch.
                CustomThreatType[] customThreatTypes = CustomThreatType.resolveThreatTypes(context, jsonCustomThreatTypeIDs);

                SourceCreator sourceCreator = SourceCreator.findById(context, jsonIncident.getString("eventsourcecreatorid"));

                // Stored by index, so the result keeps the order of the input array.
                incidents[incidentIdx] = new Incident(key, date, threatTypes, customThreatTypes,
                        severity, heading, content, advice, headingNative, contentNative,
                        adviceNative, regions, locations,sourceCreator);
            }
            return incidents;

        } catch (JSONException | IllegalArgumentException e) {
            Log.e(Incident.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception(e.getMessage(),e.getCause());
        }
    }

    /**
     * Generates permalink for incident using server with network connection.
     *
     * @return if succesful returns Promise with resolved URL object or rejected with an Error.
     * @see URL
     */
    public Promise<URL, Sytalin.Error, Void> generatePermalink(final Context context) {
        // Any network failure is reported as NO_CONNECTION, and the NetworkException details are
        // not passed on.
        final Deferred<URL, Sytalin.Error, Void> deferred = new DeferredObject<>();
        Server.fetchIncidentPermalink(context, this)
                .done(new DoneCallback<URL>() {
                    @Override
                    public void onDone(URL result) {
                        deferred.resolve(result);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException e) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NO_CONNECTION));
                    }
                });
        return deferred.promise();
    }

    /**
     * Returns advice for this incident in English language.
     *
     * @return Advice for this incident in English language.
     */
    public String getAdvice() {
        return Advice;
    }

    /**
     * Returns advice for this incident in the mobile's current system language.
     *
     * @return Advice for this incident in the mobile's current system language.
     */
    public String getAdviceNative() {
        return AdviceNative;
    }

    /**
     * Returns content for this incident in English language.
     *
     * @return Content for this incident in English language.
     */
    public String getContent() {
        return Content;
    }

    /**
     * Returns content for this incident in the mobile's current system language.
     *
     * @return Content for this incident in the mobile's current system language.
     */
    public String getContentNative() {
        return ContentNative;
    }

    /**
     * Returns resolved array of {@link CustomThreatType} instances describing
     * types of the risks involved with this Incident.
     *
     * @return array of {@link CustomThreatType} instances describing types of the
     * risks involved with this Incident.
     */
    public CustomThreatType[] getCustomThreatTypes() {
        return CustomThreatTypes;
    }

    /**
     * Get publication date/time of this incident in UTC timezone.
     *
     * @return the incidents date
     */
    public Date getDate() {
        return Date;
    }

    /**
     * Get or create new UserFeedback instance attached and related to this incident.
     *
     * @return UserFeedback instance which is related to this incidents.
     * @see IncidentFeedback
     */
    public IncidentFeedback getFeedback(Context context) {
        return IncidentFeedback.getFeedbackForIncident(context, this);
    }

    /**
     * Returns headline/heading of this Incident in English language. This is brief description of
     * the Incident meant to be shown in the Incident listing.
     *
     * @return Headline/heading of this Incident in English language.
     */
    public String getHeading() {
        return Heading;
    }

    /**
     * Returns headline/heading of this Incident in the mobile's current system language.
     * This is brief description of the Incident meant to be shown in the Incident listing.
     *
     * @return Headline/heading of this Incident in the mobile's current system language.
     */
    public String getHeadingNative() {
        return HeadingNative;
    }

    /**
     * Get unique key of the Incident.
     *
     * @return Incident's key (also known as unique text identifier).
     */
    public String getKey() {
        return Key;
    }

    /**
     * Returns array of {@link Location} instances describing the locations where
     * this Incident is really happening at the moment.
     *
     * @return Array of locations which describe where the Incident is happening and/or their radii
     */
    public Location[] getLocations() {
        return Locations;
    }

    /**
     * Returns array of Strings describing the regions that this Incident affects or has a high
     * possibility for affecting in the immediate future.
     *
     * @return Array of Strings describing the regions that this Incident affects or has a high
     * possibility for affecting in the immediate future.
     * @see Incident#Regions
     */
    public String[] getRegions() {
        return Regions;
    }

    /**
     * Returns Severity of this Incident.
     *
     * @return Severity of this Incident.
     * @see Incident.Severity
     */
    public Severity getSeverity() {
        return SeverityType;
    }

    /**
     * Returns source creator of this Incident
     *
     * @return Source creator of this Incident
     */
    public SourceCreator getSourceCreator() {
        return sourceCreator;
    }

    /**
     * @deprecated Returns array of {@link Sytalin.ThreatType} instances. This method refers
     * to the legacy ThreatType list.
     * @return Returns array of {@link Sytalin.ThreatType} instances.
     * @see Incident#getCustomThreatTypes()
     */
    @Deprecated
    public Sytalin.ThreatType[] getThreatTypes() {
        return ThreatTypes;
    }

    /**
     * Sends any {@link IncidentFeedback} data associated with this instance to the server.
     * On success the feedback data is stored using
     * {@link IncidentFeedback#serialize(Context)}
     *
     * @return if succesful returns Promise instance with null value or rejected with an Error.
     */
    public Promise<Void, Sytalin.Error, Void> syncFeedback(final Context context) {
        // Feedback is written to local storage only after the server accepted it. On failure
        // nothing is stored and the error is NO_CONNECTION.
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<>();
        Server.sendIncidentFeedback(context, this)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        IncidentFeedback.serialize(context);
                        deferred.resolve(null);
                    }
                })
                .fail(new FailCallback<Server.NetworkException>() {
                    @Override
                    public void onFail(Server.NetworkException e) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NO_CONNECTION));
                    }
                });
        return deferred.promise();
    }

    @Override
    public String toString() {
        String regions="";
        if (Regions!=null) {
            for (String region : Regions) {
                regions = regions + region + " ";
            }
        }

        String threatTypes = "";
        if (ThreatTypes!=null) {
            for (Sytalin.ThreatType threatType : ThreatTypes) {
                threatTypes = threatTypes + threatType.toString() + " ";
            }
        }

        String customThreatTypes = "";
        if (CustomThreatTypes!=null) {
            for (CustomThreatType customThreatType : CustomThreatTypes) {
                customThreatTypes = customThreatTypes + customThreatType.toString() + " ";
            }
        }

        String locations = "";
        if (Locations!=null) {
            for (Location location : Locations) {
                locations = locations + location.toString() + " ";
            }
        }

        return "Incident [Key=" + Key + ", Date=" + Date.toString() + ", ThreatTypes=" +
                threatTypes + ", CustomThreatTypes=" +
                customThreatTypes + ", Severity=" +
                SeverityType.toString() + ", Heading=" +
                Heading + ", Content=" +
                Content + ", Advice=" +
                Advice + ", HeadingNative=" +
                HeadingNative + ", ContentNative=" +
                ContentNative + ", AdviceNative=" +
                AdviceNative + ", Regions=" +
                regions+ ", Locations=" +
                locations + ", SourceCreator=" +
                sourceCreator + "]";
    }
}
