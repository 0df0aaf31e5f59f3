/*
 * Holds a customer-specific threat type and builds these from the decrypted per-language threat
 * type file. resolveThreatTypes reads that file and turns every entry into an instance through
 * parseThreatTypes and parseThreatType. It then applies the file's from/to mappings to an
 * incident's IDs and returns the matches sorted by descending priority weight. Each parsed entry
 * fetches its icon through loadIcon, which fills a static UUID-to-bitmap cache from the same file
 * on first use. That cache keeps the language that was current when it was filled until
 * clearIconCache drops it. Bad data in the file ends as an empty array or a null icon rather than
 * an exception at the public entry points.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of CustomThreatType contain info on threats that are unique to each customer.
 */
public class CustomThreatType {
    private String Description;
    /**
     * Null when the icon cache holds no decodable bitmap for this UUID or the cache failed to
     * load.
     */
    private Bitmap Icon;
    /**
     * Sort key for PriorityWeightComparator; larger values come first.
     */
    private Integer PriorityWeight;
    /**
     * Read from threattypeid; unlike ThreatTypeUUID it takes no part in any lookup here.
     */
    private String ThreatTypeID;
    /**
     * Read from threattypeuniqueid; this is the key for icon lookup, for mapping targets and for
     * matching incident IDs in resolveThreatTypes.
     */
    private String ThreatTypeUUID;

    /**
     * Shared by every instance and call: null means not loaded yet or last load failed, otherwise
     * it maps threattypeuniqueid to its decoded bitmap. It is not keyed by language.
     */
    private static HashMap<String, Bitmap> iconCache = null;

    /**
     * Package-private: instances come from parseThreatType, which passes values straight from one
     * threattypes entry.
     */
    CustomThreatType(String threatTypeUUID, String threatTypeID, String description, Integer priorityWeight, Bitmap icon) {
        super();
        this.ThreatTypeUUID = threatTypeUUID;
        this.ThreatTypeID = threatTypeID;
        this.Description = description;
        this.PriorityWeight = priorityWeight;
        this.Icon = icon;
    }

    /**
     * Loads the cache lazily; if that load fails the cache stays null, this returns null, and the
     * next call reads the file again.
     */
    private static Bitmap loadIcon(Context context, String threatTypeUUID) {
        if(CustomThreatType.iconCache==null) {
            if(!loadIconCache(context)) {return null;}
        }

        // A UUID with no entry, or whose entry gave no bitmap, returns null.
        return CustomThreatType.iconCache.get(threatTypeUUID);
    }

    /**
     * After this, the next loadIcon call rereads the threat type file for whatever language is
     * current then.
     */
    static void clearIconCache() {CustomThreatType.iconCache = null;}

    /**
     * Builds into a local map and assigns the static cache only after every entry succeeded, so a
     * failed load never leaves a partial cache. Returns false when there is no current language,
     * the file cannot be read, or any entry is bad.
     */
    private static boolean loadIconCache(Context context) {
        String language = Configuration.getCurrentLanguage(context);
        // Without a language there is no file name to build, so the cache stays unloaded.
        if (language == null || language.isEmpty()) return false;

        HashMap<String, Bitmap> newCache = new HashMap<>();
        try {

            // Same file name scheme as resolveThreatTypes, so icons and threat types come from one
            // file per language.
            String filePath = "threattypes_" + language + ".json";
            JSONObject jsonObject = SytalinUtilities.readDecryptedObject(context,filePath);
            // An unreadable file leaves the cache null, so a later loadIcon retries.
            if(jsonObject==null) { return false; }

            // A file without a threattypes array still counts as success and installs an empty
            // cache, so later lookups return null without rereading the file.
            if(jsonObject != null && jsonObject.has("threattypes")) {
                JSONArray threatTypes = jsonObject.getJSONArray("threattypes");
                for(int i=0; i<threatTypes.length(); i++) {
                    JSONObject threatType = threatTypes.getJSONObject(i);

                    try{
                        // getString throws when either key is missing, which aborts the whole load
                        // through the rethrow below.
                        String threatTypeUniqueId = threatType.getString("threattypeuniqueid");
                        String encodedImage = threatType.getString("threattypeicon");

                        Bitmap iconBitmap = null;
                        if (encodedImage != null && encodedImage.length()>0) {
                            // Drops a data-URI prefix: for "data:image/png;base64,AAAA" indexOf
                            // finds "base64," at 15, so the substring starts at 22 and keeps only
                            // "AAAA".
                            String base64ImageRaw = encodedImage.substring(encodedImage.indexOf("base64,") + 7);
                            if (base64ImageRaw!=null && base64ImageRaw.length() > 0) {
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input, which the catch below turns into a failed load.
                                byte[] iconData = Base64.decode(base64ImageRaw, Base64.DEFAULT);
                                // decodeByteArray returns null for bytes it cannot read as an
                                // image; such an entry is left out instead of failing the load.
                                iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                            }
                        }

                        // Entries with an empty ID or no bitmap are skipped, so the cache only
                        // holds usable icons.
                        if(threatTypeUniqueId!=null && threatTypeUniqueId.length()>0 && iconBitmap!=null) {
                            newCache.put(threatTypeUniqueId, iconBitmap);
                        }
                    }
                    catch (JSONException | IllegalArgumentException e) {
                        Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
                        // Rethrown so the outer catch ends the whole load; one bad entry discards
                        // every icon read so far.
                        throw new Exception(e.getMessage(), e.getCause());
                    }
                }

            }
        } catch (Exception e) {
            Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            return false;
        }

        // Assigned only here, after the loop, so readers see either null or a complete map.
        CustomThreatType.iconCache = newCache;
        return true;
    }

    /**
     * Orders descending by weight: with lhs 2 and rhs 5, 5.compareTo(2) is positive, so the
     * weight-5 type sorts first. Equal weights compare as 0 and Collections.sort keeps their
     * existing order.
     */
    private static class PriorityWeightComparator implements Comparator<CustomThreatType> {
        @Override
        public int compare(CustomThreatType lhs, CustomThreatType rhs) {
            return rhs.getPriorityWeight().compareTo(lhs.getPriorityWeight());
        }
    }

    /**
     * Maps an incident's threat type IDs to this customer's threat types for the current language,
     * ordered by descending priority weight. Any failure, including a bad mapping entry, is logged
     * and gives an empty array instead of an exception.
     */
    static CustomThreatType[] resolveThreatTypes(Context context, JSONArray incidentThreatTypeIDs) throws Exception {
        CustomThreatType[] emptyResult = new CustomThreatType[0];
        // One language value picks both the threat types and the mappings, which come from the
        // same file.
        String language = Configuration.getCurrentLanguage(context);
        try {
            ArrayList<CustomThreatType> threatTypesSorted = new ArrayList<>();

            String filePath = "threattypes_" + language + ".json";
            JSONObject jsonObject = SytalinUtilities.readDecryptedObject(context,filePath);
            // parseThreatTypes triggers loadIcon for each entry and gives an empty array on any
            // bad entry, which leaves nothing to resolve.
            CustomThreatType[] threatTypes = parseThreatTypes(context, jsonObject);

            // UUID to instance; a later entry with the same UUID replaces an earlier one.
            HashMap<String, CustomThreatType> threatTypeHashMap = new HashMap<>();
            // From ID to every target ID listed for it; the set drops repeated pairs.
            HashMap<String, Set<String>> threatTypeMappingHashMap = new HashMap<>();
            for (CustomThreatType threatType : threatTypes) {
                threatTypeHashMap.put(threatType.ThreatTypeUUID,threatType);
            }


            try{
                if(jsonObject != null && jsonObject.has("threattypemappings")) {
                    JSONArray jsonArrayThreatTypeMappings = jsonObject.getJSONArray("threattypemappings");

                    if (jsonArrayThreatTypeMappings != null && jsonArrayThreatTypeMappings.length()>0){
                        for (int i = 0; i < jsonArrayThreatTypeMappings.length(); i++) {
                            JSONObject threatTypesMapping = (JSONObject) jsonArrayThreatTypeMappings.get(i);

                            // Mapping entries missing either side are ignored rather than failing
                            // the resolve.
                            if(threatTypesMapping.has("from_threattypeuniqueid") && threatTypesMapping.has("to_threattypeuniqueid")) {
                                String fromTypeId = threatTypesMapping.getString("from_threattypeuniqueid");
                                String toTypeId = threatTypesMapping.getString("to_threattypeuniqueid");

                                Set<String> mappedToCustomThreatTypes = threatTypeMappingHashMap.get(fromTypeId);

                                if (mappedToCustomThreatTypes == null) {
                                    mappedToCustomThreatTypes = new HashSet<>();
                                }

                                mappedToCustomThreatTypes.add(toTypeId);
                                threatTypeMappingHashMap.put(fromTypeId, mappedToCustomThreatTypes);
                            }
                        }
                    }
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
                // Escapes to the outer catch, so one malformed mapping makes the whole result
                // empty.
                throw new Exception(e.getMessage(), e.getCause());
            }

            ArrayList<String> mappedCustomThreatTypeIds = new ArrayList<>();
            // A null or empty incident list gives an empty result, not an error.
            if(incidentThreatTypeIDs!=null && incidentThreatTypeIDs.length()>0){
                for (int i = 0; i < incidentThreatTypeIDs.length(); i++) {
                    // The cast and getString("id") throw on entries that are not objects with an
                    // id, which also empties the result.
                    JSONObject threatTypeID = (JSONObject) incidentThreatTypeIDs.get(i);
                    if (threatTypeMappingHashMap.get(threatTypeID.getString("id"))!=null) {
                        Set<String> threatTypeMappings = threatTypeMappingHashMap.get(threatTypeID.getString("id"));
                        for (String threatTypeMapping:threatTypeMappings) {
                            // A target that is not a known threat type falls back to the
                            // incident's own ID. Example: A maps to {X, Y} and only X is known, so
                            // the list gets X and A, and A survives below only if it is itself a
                            // threat type UUID.
                            if (threatTypeHashMap.get(threatTypeMapping) == null) {threatTypeMapping = threatTypeID.getString("id");}
                            mappedCustomThreatTypeIds.add(threatTypeMapping);
                        }
                    } else{
                        // Unmapped IDs are tried directly as threat type UUIDs.
                        mappedCustomThreatTypeIds.add(threatTypeID.getString("id"));
                    }
                }
            }

            // Keeps first-seen order and drops repeats; the instances come from threatTypeHashMap,
            // so two IDs resolving to the same type add it once.
            Set<CustomThreatType> mappedCustomThreatTypes = new LinkedHashSet<>();
            for(String mappedCustomThreatTypeId : mappedCustomThreatTypeIds) {
                CustomThreatType threatType = threatTypeHashMap.get(mappedCustomThreatTypeId);

                // IDs matching no threat type are dropped silently.
                if (threatType != null) {
                    mappedCustomThreatTypes.add(threatType);
                }
            }

            threatTypesSorted.addAll(mappedCustomThreatTypes);
            // Sorted after collecting, since the HashSet order of mapping targets is not fixed.
            Collections.sort(threatTypesSorted,new PriorityWeightComparator());
            return threatTypesSorted.toArray(new CustomThreatType[threatTypesSorted.size()]);
        } catch (Exception e) {
            Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            return emptyResult;
        }
    }

    /**
     * Also used by resolveThreatTypes; the array comes back sorted by descending priority weight.
     * A null object or one without threattypes gives an empty array, and one bad entry discards
     * all of them.
     */
    static CustomThreatType[] parseThreatTypes(Context context, JSONObject jsonObject) throws Exception {
        CustomThreatType[] emptyResult = new CustomThreatType[0];
        try {
            ArrayList<CustomThreatType> threatTypesSorted = new ArrayList<CustomThreatType>();
            if(jsonObject != null && jsonObject.has("threattypes")) {
                JSONArray threatTypes = jsonObject.getJSONArray("threattypes");
                for(int i=0; i<threatTypes.length(); i++) {
                    JSONObject threatType = threatTypes.getJSONObject(i);
                    // Each call may load the static icon cache on first use.
                    threatTypesSorted.add(CustomThreatType.parseThreatType(context, threatType));
                }
            }
            Collections.sort(threatTypesSorted, new PriorityWeightComparator());
            return threatTypesSorted.toArray(new CustomThreatType[threatTypesSorted.size()]);

        } catch (Exception e) {
            Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            return emptyResult;
        }
    }

    /**
     * All four keys are required; a missing key or a non-integer priorityweight is logged and
     * rethrown, which parseThreatTypes turns into an empty result.
     */
    private static CustomThreatType parseThreatType(Context context, JSONObject threatType) throws Exception {
        try {
        String threatTypeUUID = threatType.getString("threattypeuniqueid");
        String threatTypeID = threatType.getString("threattypeid");
        String description = threatType.getString("description");
        Integer priorityWeight = threatType.getInt("priorityweight");

        // A null icon is allowed; the instance is still built.
        Bitmap icon = CustomThreatType.loadIcon(context, threatTypeUUID);
        if (icon == null) {icon = null;}

        return new CustomThreatType(threatTypeUUID, threatTypeID, description, priorityWeight, icon);}
        catch (JSONException | IllegalArgumentException e) {
            Log.e(CustomThreatType.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception(e.getMessage(), e.getCause());
        }
    }

    /**
     * Get description of the threadType.
     *
     * @return Descriptive text
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Get icon image for this threatType.
     *
     * @return Android bitmap instance containing icon pixels.
     */
    public Bitmap getIcon() {
        return Icon;
    }

    /**
     * Get priority weight for this threat type. Higher value means higher priority in comparison
     * to other weights.
     *
     * @return Priority weight of this ThreatType
     */
    public Integer getPriorityWeight() {
        return PriorityWeight;
    }

    /**
     * Get ID of this ThreatType
     *
     * @return ThreatTypeID of this ThreatType
     * @see CustomThreatType#getThreatTypeUUID()
     */
    public String getThreatTypeID() {
        return ThreatTypeID;
    }

    /**
     * Get uuid of this ThreatType
     *
     * @return ThreatTypeUUID of this ThreatType
     * @see CustomThreatType#getThreatTypeID()
     */
    public String getThreatTypeUUID() {
        return ThreatTypeUUID;
    }

    @Override
    public String toString() {
        return "CustomThreatType [ThreatTypeUUID=" + ThreatTypeUUID + ", ThreatTypeID=" + ThreatTypeID + ", " +
                "Description=" + Description + ", PriorityWeight=" + PriorityWeight + ", Icon=" + Icon
                + "]";
    }
}
