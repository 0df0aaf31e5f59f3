/*
 * Models an embassy parsed from JSON and lets callers filter a list of embassies by region names.
 * parseEmbassies walks the raw array and keeps entries that name their home regions, looking up a
 * flag bitmap for each region ID. It hands the same raw object to Location and
 * AssistanceInformation parsing. getFilteredEmbassies matches requested names against each
 * embassy's Regions and reports through a jdeferred promise that is already settled when returned.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Defines an embassy
 */
public class Embassy {

    private String Key;
    private String Description;
    /**
     * Display names from homeregionnames, not the IDs; getFilteredEmbassies matches against these.
     */
    private String[] Regions;
    /**
     * Parallel to Regions: index j holds the flag for the region ID at that position, or null when
     * getFlagBitmap found none.
     */
    private Bitmap[] Flags;
    private Location Location;
    private String City;
    private AssistanceInformation AssistanceInformation;

    /**
     * Package-private; instances come from parseEmbassies.
     */
    Embassy(String key, String description, String[] regions, Location location, String city, AssistanceInformation assistanceInformation, Bitmap[] flags) {
        this.Key = key;
        this.Description = description;
        this.Regions = regions;
        this.Flags = flags;
        this.Location = location;
        this.City = city;
        this.AssistanceInformation = assistanceInformation;
    }

    /**
     * Entries without both homeregionids and homeregionnames are skipped without error, so the
     * result can be shorter than the input. Any other missing key or wrong type is logged and
     * rethrown, discarding every embassy parsed so far.
     */
    static Embassy[] parseEmbassies(Context context, JSONArray embassies) throws Exception {
        try {
            ArrayList<Embassy> embassiesArray = new ArrayList<>();

            for (int i = 0; i < embassies.length(); i++) {
                JSONObject embassyRaw = (JSONObject) embassies.get(i);

                if (embassyRaw.has("homeregionids") && embassyRaw.has("homeregionnames")) {

                    JSONArray regionsArr = embassyRaw.getJSONArray("homeregionids");
                    JSONArray regionNamesArr = embassyRaw.getJSONArray("homeregionnames");

                    // Both arrays are sized by the ID list; a names list shorter than it makes
                    // getString throw and fails the whole parse.
                    String[] regions = new String[regionsArr.length()];
                    Bitmap[] flags = new Bitmap[regionsArr.length()];

                    for (int j = 0; j < regionsArr.length(); j++) {

                        String region = regionsArr.getString(j);
                        // The ID selects the flag while the name is stored, so Regions and Flags
                        // line up by index.
                        regions[j] = regionNamesArr.getString(j);

                        flags[j] = null;
                        Bitmap flagBitmap = SytalinUtilities.getFlagBitmap(context, region);
                        if (flagBitmap != null) {
                            flags[j] = flagBitmap;
                        }
                    }

                    String key = embassyRaw.getString("regionembassykey");
                    String description = embassyRaw.getString("name");

                    Location location = null;
                    // Empty string, never null, when the city is absent or JSON null.
                    String city = "";

                    // getString turns JSON null into the text "null", hence the string comparison.
                    if (embassyRaw.has("city")&&!embassyRaw.getString("city").equals("null")) {
                        city = embassyRaw.getString("city");
                    }

                    // Qualified because the instance fields shadow the class names
                    location = com.sytalin.sdk.Location.parseLocation(description, embassyRaw);

                    // Takes the same raw object and embassy name as the Location parsing above.
                    AssistanceInformation assistanceInformation = com.sytalin.sdk.AssistanceInformation.fromEmbassyJson(description, embassyRaw);

                    Embassy embassy = new Embassy(key, description, regions, location, city, assistanceInformation, flags);
                    embassiesArray.add(embassy);
                }
            }
            return embassiesArray.toArray(new Embassy[embassiesArray.size()]);

        } catch (JSONException | IllegalArgumentException e) {
            Log.e(Embassy.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception(e.getMessage(), e.getCause());
        }
    }

    /**
     * Static function for filtering embassies accorgins to traveler's home country region
     *
     * @param embassies Array of all embassies
     * @param regions Regions to filter according embassies are returned.
     * @return array of Embassy instances matching requested filtering
     */
    public static Promise<Embassy[], Sytalin.Error, Void> getFilteredEmbassies(Context context, Embassy[] embassies, String[] regions) {

        // Every branch settles this deferred before returning, so callbacks attached afterwards
        // run at once.
        final Deferred<Embassy[], Sytalin.Error, Void> deferred = new DeferredObject<>();

        // Checked first: an unsubscribed caller gets NOT_SUBSCRIBED even when regions is null.
        if (!Sytalin.isSubscribed(context)) {
            Sytalin.Error error = new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED);
            deferred.reject(error);
            return deferred.promise();
        }

        if (regions != null) {

            ArrayList<Embassy> filteredEmbassies = new ArrayList<>();

            // The outer loop runs over requested regions, so results are grouped in the caller's
            // order. An embassy is added once per matching pair: requesting the same name twice,
            // or an embassy listing it twice, adds it twice.
            for (String userCountry : regions){
               for (Embassy region : embassies) {
                   for(String embassyRegion : region.getRegions()) {
                       // Null requested or stored names never match.
                       if(userCountry != null && embassyRegion != null && embassyRegion.equals(userCountry)) {
                            filteredEmbassies.add(region);

                       }
                   }
               }
            }
            deferred.resolve(filteredEmbassies.toArray(new Embassy[filteredEmbassies.size()]));
            return deferred.promise();
        }
        else
        {
            // A null regions array is rejected; an empty one resolves with an empty array instead.
            final Sytalin.Error error = new Sytalin.Error(Sytalin.Error.Code
                    .INVALID_PARAMETER);
            deferred.reject(error);
            return deferred.promise();
        }
    }

    public AssistanceInformation getAssistanceInformation() {
        return AssistanceInformation;
    }

    /**
     * Get City
     *
     * @return City
     */
    public String getCity() {return City;}

    /**
     * Get Description of the embassy.
     *
     * @return Descriptive text
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Get array of flags to be shown for the embassy.
     *
     * @return flags array
     */
    public Bitmap[] getFlags() { return Flags; }

    /**
     * Get key of the embassy.
     *
     * @return Key of this embassy
     */
    public String getKey() {
        return Key;
    }

    /**
     * Get Location of the embassy.
     *
     * @return Location
     */
    public Location getLocation() { return Location; }

    /**
     * Get array of regions for the embassy.
     *
     * @return Regions array
     */
    public String[] getRegions() { return Regions; }


    @Override
    public String toString() {
        // Null region names print as placeholder text rather than failing.
        String regions="";
        if (Regions!=null) {
            for (String region : Regions) {
                if (region == null) {
                    regions = regions + "flag is null ";
                }
                else {
                    regions = regions + region.toString() + " ";
                }
            }
        }

        String flags="";
        if (Flags!=null) {
            for (Bitmap flag : Flags) {
                if (flag == null) {
                    flags = flags + "flag is null ";
                }
                else {
                    flags = flags + flag.toString() + " ";
                }
            }
        }

        return "Embassy [Key=" + Key + ", Description=" +
                Description + ", Regions=" +
                regions + ", Flags=" +
                flags + ", AssistanceInformation=" +
                AssistanceInformation.toString() + ", Location=" +
                Location.toString() + ", City=" +
                City + "]";
    }
}
