/*
 * Turns per-section region files cached on the device into one RegionInformation object and
 * prepares the matching server request. loadRegionInformation tests each bit of flags and, for
 * each set bit, reads one section file through readCachedJson. That method hands back decrypted
 * JSON, or null when the file is missing or, for expiring reads, its Preferences time is over five
 * minutes old; one null aborts the whole load. buildRequestJson and getCachedTimestamp use the
 * same file names from SytalinUtilities, so the request lists the selected section names with each
 * location's cached file times. After loading, preloadImages attaches representative images to
 * each instance, decoding cached files or downloading them at a scale chosen from the screen size.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container that holds all retrieved region data
 */

public class RegionInformation {

    /**
     * Filled from the "regioncard" object of the flag-1 file, which is also read when flag 0x40 is
     * set.
     */
    private BasicInformation basicInformation;

    private ThreatAssessment[] threatAssessments;

    private Embassy[] embassies;

    private Incident[] recentIncidents;

    private AssistanceInformation[] assistanceInformation;

    /**
     * From the "regioncard" array of the flag-2 file; empty, not null, when that file lacks the
     * key.
     */
    private ContentNode[] contentNodes;

    /**
     * Starts as an empty array and is replaced by preloadImages with one slot per representative
     * image id; a slot is null until its download finishes and is decoded, and stays null if
     * decoding gives nothing.
     */
    private Bitmap[] images;

    /**
     * Parsed like contentNodes, but from the "structure" array of the flag-0x80 file.
     */
    private ContentNode[] structureNodes;

    private PointOfInterest[] pointsOfInterest;

    /**
     * images is not a parameter; it starts empty and only preloadImages fills it.
     */
    RegionInformation(
            BasicInformation basicInformation, ThreatAssessment[] threatAssessments, Embassy[] embassies
            , Incident[] recentIncidents, AssistanceInformation[] assistanceInformation
            , ContentNode[] contentNodes, ContentNode[] structureNodes, PointOfInterest[] pointsOfInterest
    ) {
        this.basicInformation = basicInformation;
        this.threatAssessments = threatAssessments;
        this.embassies = embassies;
        this.recentIncidents = recentIncidents;
        this.assistanceInformation = assistanceInformation;
        this.contentNodes = contentNodes;
        this.images = new Bitmap[] {};
        this.structureNodes = structureNodes;
        this.pointsOfInterest = pointsOfInterest;
    }

    /**
     * Gives the cached file's last-modified time in whole seconds, cast to int, or 0 when the file
     * is absent; e.g. 12345678 ms gives 12345. buildRequestJson sends one such value per selected
     * flag.
     */
    private static int getCachedTimestamp(
            Context context, String language, String locationKey, int flag, Configuration.TranslationMethod translationMethod
    ){
        int timestamp = 0;
        File tmpDeviceFile = SytalinUtilities.getDataFile(context
                , SytalinUtilities.getRegionInformationFileName(language, locationKey, flag, translationMethod));

        if(tmpDeviceFile.exists()){
            long cc = tmpDeviceFile.lastModified() / 1000;

            timestamp = ((int) cc);
        }
        return timestamp;
    }

    /**
     * Reads one cached file per selected section in a fixed order (2, then 1 or 0x40, 0x10, 8,
     * 0x20, 4, 0x80, 0x100) and returns null as soon as any selected file is missing or expired,
     * so callers get every requested section or nothing. Unselected sections stay null; a selected
     * file lacking its key also leaves null, except the two node arrays, which become empty. E.g.
     * flags 0x41 reads only the flag-1 file, once.
     */
    static RegionInformation loadRegionInformation(
            Context context, boolean canBeExpired, int flags, String language, String locationKey
            , final Configuration.TranslationMethod translationMethod
    ) throws Exception {


        JSONObject json;

        // Each bit of flags selects one cached region information file
        ContentNode [] contentNodes = null;
        // Each flag value also selects the file: the same number goes to readCachedJson, into the
        // file name and the freshness key.
        if ((flags & 2) == 2) {
            json = readCachedJson (context, canBeExpired, language, locationKey, 2, translationMethod);
            if (json == null) return null;

            try {
                ArrayList<ContentNode> list = new ArrayList<>();
                if (json.has("regioncard")) {
                    JSONArray jcn;

                    jcn = json.getJSONArray("regioncard");
                    for (int i = 0; i < jcn.length(); i++) {
                        // The list is passed in for fromJson to collect the parsed nodes.
                        ContentNode.fromJson((JSONObject) jcn.get(i), list);
                    }
                }
                contentNodes = list.toArray(new ContentNode[list.size()]);
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                // Wraps with the caught message and the caught exception's cause rather than the
                // exception itself, so its stack trace remains only in the log.
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        BasicInformation basicInformation = null;
        // Flag 0x40 has no file of its own here: it reads the flag-1 file, and with both bits set
        // that file is read only once.
        if ((flags & 1) == 1
          ||(flags & 0x40) == 0x40
        ) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 1, translationMethod);
            if (json == null) return null;
            try {
                if (json.has("regioncard")) {
                    basicInformation = BasicInformation.fromJson(context, json.getJSONObject("regioncard"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        AssistanceInformation [] assistanceInformation = null;
        if ((flags & 0x10) == 0x10) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 0x10, translationMethod);
            if(json == null) return null;
            try {
                if (json.has("emergencynumbers")) {
                    // optJSONObject yields null for a value that is not an object, leaving
                    // assistanceInformation null instead of throwing.
                    JSONObject emn = json.optJSONObject("emergencynumbers");

                    if (emn != null) {
                        assistanceInformation = AssistanceInformation.fromJsonArray(emn);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        Embassy [] embassies = null;
        if ((flags & 8) == 8) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 8, translationMethod);
            if(json == null) return null;
            try {
                if(json.has("embassies")) {
                    embassies = Embassy.parseEmbassies(context, json.getJSONArray("embassies"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        ThreatAssessment [] threatAssessments = null;
        if ((flags & 0x20) == 0x20) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 0x20, translationMethod);
            if (json == null) return null;
            // This catch takes any Exception, so failures from parseThreatAssessments are logged
            // and wrapped too; most other sections catch only JSON and argument errors.
            try {
               if (json.has("threatassessment")) {
                   threatAssessments = ThreatAssessment.parseThreatAssessments(json.getJSONArray("threatassessment"));
               }
            } catch (Exception e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        Incident [] recentIncidents = null;
        if ((flags & 4) == 4) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 4, translationMethod);
            if(json == null) return null;
            try {
                if(json.has("receiverMessages")) {
                    recentIncidents = Incident.parseIncidents(context, json.getJSONArray("receiverMessages"));
                }
            } catch (Exception e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        ContentNode [] structureNodes = null;
        if ((flags & 0x80) == 0x80) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 0x80, translationMethod);
            if (json == null) return null;

            try {
                ArrayList<ContentNode> list = new ArrayList<>();
                if (json.has("structure")) {
                    JSONArray jcn;

                    jcn = json.getJSONArray("structure");
                    for (int i = 0; i < jcn.length(); i++) {
                        ContentNode.fromJson((JSONObject) jcn.get(i), list);
                    }
                }
                structureNodes = list.toArray(new ContentNode[list.size()]);
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception (e.getMessage(), e.getCause());
            }
        }

        PointOfInterest[] pointsOfInterest = null;
        if ((flags & 0x100) == 0x100) {
            json = readCachedJson(context, canBeExpired, language, locationKey, 0x100, translationMethod);
            if (json == null) return null;

            // parsePointsOfInterest throws a plain Exception, which this JSON/argument catch does
            // not list, so that error passes through as thrown.
            try {
                if (json.has("pointofinterest")) {
                    pointsOfInterest = PointOfInterest.parsePointsOfInterest(json.getJSONArray("pointofinterest"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw new Exception(e.getMessage(), e.getCause());
            }
        }

        return new RegionInformation(basicInformation, threatAssessments, embassies, recentIncidents
                , assistanceInformation, contentNodes, structureNodes, pointsOfInterest
        );
    }

    /**
     * Picks one scale suffix for the screen, then for each region with basic information builds an
     * image array parallel to its representative ids: files already on disk are decoded at once,
     * others are fetched and decoded into the same slot when their download completes. The promise
     * resolves once all downloads finish or as soon as one fails, so some slots may still fill in
     * after it resolves.
     */
    static Promise<Void, Sytalin.Error, Void> preloadImages(final Context context, RegionInformation[] locationContent){
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        // Reject is used only for a null array; download failures later resolve instead.
        if(locationContent == null){
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PARAMETER));

            return deferred.promise();
        }

        // Indexed by the border search below; the fourth entry covers screens larger than every
        // border, so index 3 is valid.
        String[] imageScales = {"@1x", "@2x", "@2x", "@2x"};

        int imgHeight = 640;

        int[] imageBorders = {640, 1280, 1920};

        int probableIndex = 0;

        // With imgHeight fixed at 640 this first search stops at index 0, so the default scale is
        // "@1x".
        for(int i = 0; i < imageBorders.length; ++i){
            int it = imageBorders[i];

            if(imgHeight <= it){
                probableIndex = i;
                break;
            }
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        int maxDimens = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);

        // Only a screen whose longer side exceeds 640 changes the index: e.g. 1280x720 gives 1280
        // and index 1, 2340x1080 passes 1920 and gives index 3; both pick "@2x", while a screen of
        // 640 or less keeps "@1x".
        if(imgHeight < maxDimens){
            imgHeight = Math.round(maxDimens);

            // screens larger than every border use the last scale
            probableIndex = imageBorders.length;

            for(int i = 0; i < imageBorders.length; ++i){
                int it = imageBorders[i];

                if(imgHeight <= it){
                    probableIndex = i;
                    break;
                }
            }
        }

        String probableScale = imageScales[probableIndex];

        DeferredManager deferredManager = new DefaultDeferredManager();

        List<Promise<String, Server.NetworkException, Void>> promiseList = new ArrayList<>();

        for(RegionInformation ri : locationContent){
            // Regions without basic information keep their empty images array.
            if(ri.getBasicInformation() != null) {
                String[] repImages = ri.getBasicInformation().getRepImages();

                // Parallel to repImages: slot i belongs to repImages[i].
                Bitmap[] images = new Bitmap[repImages.length];

                int adx = 0;

                for (final String repImageId : repImages) {
                    images[adx] = null;

                    String repImageUri = repImageId + probableScale + ".jpg";
                    File file = SytalinUtilities.getDataFile(context, repImageUri);
                    if(file.exists()){
                        images[adx] = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        // adx keeps changing in the loop, so the callback captures this final copy
                        // to write the right slot.
                        final int keyIndex = adx;

                        Promise<String, Server.NetworkException, Void> p = Server.fetchRegionImage(context, repImageUri).done(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                // The done value is used as a data-file name; a null value or a
                                // missing file leaves the slot null.
                                if (result != null) {
                                    File ff = SytalinUtilities.getDataFile(context, result);
                                    if (ff.exists()) {
                                        Bitmap btm = BitmapFactory.decodeFile(ff.getAbsolutePath());
                                        images[keyIndex] = btm;
                                    }

                                }
                            }
                        });
                        promiseList.add(p);
                    }

                    ++adx;
                }
                // Assigned before downloads finish; the callbacks write into this same array, so
                // slots appear on the instance later.
                ri.images = images;
            }
        }

        if(promiseList.size() > 0){

            // Copies the list into a Promise[] because the manager's when call takes an array.
            Promise[] promisesArray = Arrays.copyOf(promiseList.toArray(), promiseList.toArray().length, Promise[].class);
            Promise allDone = deferredManager.when(promisesArray);

            allDone.then(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    // Resolves with no value; callers read images from the instances, not from the
                    // promise.
                    deferred.resolve(null);
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject result) {
                    // one failed download fails the combined promise early, so we resolve
                    // (not reject) and log the event to LogCat

                    deferred.resolve(null);
                    Log.e("RegionInformation", "One image download failed..");
                }
            });

        } else {
            // All images loaded, resolve
            deferred.resolve(null);
        }
        return deferred.promise();
    }

    /**
     * Returns null when the file is absent, when canBeExpired is true and the Preferences time
     * stored for this location, flag, language and translation method is over 5 minutes (300000
     * ms) old, or when decryption reports FileNotFoundException. Freshness comes from that stored
     * time, not from the file's modification time.
     */
    private static JSONObject readCachedJson(Context context, Boolean canBeExpired, String language, String locationKey, int flag, final Configuration.TranslationMethod translationMethod) throws Exception {
        String translationFileName = SytalinUtilities.getRegionInformationFileName(language, locationKey, flag, translationMethod);
        File translationFile = SytalinUtilities.getDataFile(context, translationFileName);

        if(!translationFile.exists()){
            return null;
        }
        if(canBeExpired){
            Date now = new Date();
            long namedTime = Preferences.getNamedTime(context, locationKey + "_" + Sytalin.RegionInformationFlags.toString(flag) +
                    "_" + language + "_" + translationMethod.toString());
            long astd = now.getTime() - namedTime;
            // E.g. a stored time 400000 ms ago gives 400000 > 300000, so the file counts as
            // expired even though it exists.
            if(astd > (5*60*1000)){
                return null;
            }
        } else {
            // A non-expiring read stamps the key with now, so an expiring read of the same file
            // within the next 5 minutes accepts it.
            Preferences.setNamedTime(context, locationKey + "_" + Sytalin.RegionInformationFlags.toString(flag) +
                    "_" + language + "_" + translationMethod.toString(), (new Date()).getTime());
        }

        JSONObject ret = null;
        try {
            ret = SytalinUtilities.readDecryptedObject(context, translationFileName);
        } catch (FileNotFoundException ex){
            // missing file is treated as not cached
        } catch (Exception ex) {
            // Any other read or decryption error propagates to loadRegionInformation and its
            // caller.
            throw ex;
        }

        return ret;
    }

    /**
     * Builds {"contentFlags": [names], key: [timestamps], ...}: names are each enum flag whose int
     * value shares a bit with flags, in enum order, and every key gets the cached timestamps for
     * the same flags in the same order, 0 where nothing is cached. keys and locationKeys are
     * parallel; a shorter locationKeys makes the index throw.
     */
    static JSONObject buildRequestJson(Context context, final String[] keys, final String[] locationKeys, final String language, int flags, final Configuration.TranslationMethod translationMethod) throws Exception{
        JSONObject ret = new JSONObject();

        JSONArray flagArray = new JSONArray();
        try {
            for (Sytalin.RegionInformationFlags.Flag flag : Sytalin.RegionInformationFlags.Flag.values()) {
                // ALL is skipped so only individual flags are listed and timed.
                if (flag == Sytalin.RegionInformationFlags.Flag.ALL)
                    continue;
                int regInformationFlag = flag.getIntValue();
                int currentFlag = regInformationFlag & flags;

                if (currentFlag != 0) {
                    flagArray.put(flag.toString());
                }
            }
            ret.put("contentFlags", flagArray);

            for (int j = 0; j < keys.length; j++) {
                String key = keys[j];

                // File lookups use locationKeys[j], while the JSON field name is keys[j].
                String locationKey = locationKeys[j];

                JSONArray timeArray = new JSONArray();
                for (Sytalin.RegionInformationFlags.Flag flag : Sytalin.RegionInformationFlags.Flag.values()) {
                    if (flag == Sytalin.RegionInformationFlags.Flag.ALL)
                        continue;
                    int regInformationFlag = flag.getIntValue();
                    int currentFlag = regInformationFlag & flags;

                    if (currentFlag != 0) {
                        int timestamp = getCachedTimestamp(context, language, locationKey, regInformationFlag, translationMethod);

                        timeArray.put(timestamp);
                    }
                }

                ret.put(key, timeArray);
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("RegionInformation", e.getMessage() + "\n" + Log.getStackTraceString(e));
            // Rethrows the caught exception itself, unlike loadRegionInformation, which wraps.
            throw e;
        }

        return ret;
    }

    public AssistanceInformation[] getAssistanceInformation() {
        return assistanceInformation;
    }

    public BasicInformation getBasicInformation() {
        return basicInformation;
    }

    public ContentNode[] getContentNodes() {
        return contentNodes;
    }

    public Embassy[] getEmbassies() {
        return embassies;
    }

    /**
     * Empty until preloadImages runs; may hold null slots for images not yet loaded.
     */
    public Bitmap[] getImages() {
        return images;
    }

    public PointOfInterest[] getPointsOfInterest() {
        return pointsOfInterest;
    }

    public Incident[] getRecentIncidents() {
        return recentIncidents;
    }

    public ContentNode[] getStructureNodes() {
        return structureNodes;
    }

    public ThreatAssessment[] getThreatAssessments() {
        return threatAssessments;
    }

    /**
     * Only images entries are null-checked, printed as "image is null"; the other arrays print
     * each element with its own toString.
     */
    public String toString() {
        String bi = "";
        if (basicInformation != null)bi = basicInformation.toString();

        String ta = "";
        if (threatAssessments != null) for (ThreatAssessment iterator : threatAssessments) {
            ta += iterator.toString();
            ta += " ";
        }

        String em = "";
        if (embassies != null) for (Embassy iterator : embassies) {
            em += iterator.toString();
            em += " ";
        }

        String ai = "";
        if (assistanceInformation != null) for (AssistanceInformation iterator : assistanceInformation) {
            ai += iterator.toString();
            ai += " ";
        }

        String cn = "";
        if (contentNodes != null) for (ContentNode iterator : contentNodes) {
            cn += iterator.toString();
            cn += " ";
        }

        String ri = "";
        if (recentIncidents != null) for (Incident iterator : recentIncidents) {
            ri += iterator.toString();
            ri += " ";
        }

        String im = "";
        if (images != null) for (Bitmap iterator : images) {
            if (iterator == null) {
                im += "image is null ";
            } else {
                im += iterator.toString();
                im += " ";
            }
        }

        String sn = "";
        if (structureNodes != null) for (ContentNode iterator : structureNodes) {
            sn += iterator.toString();
            sn += " ";
        }

        String pi = "";
        if (pointsOfInterest != null) for (PointOfInterest iterator : pointsOfInterest) {
            pi += iterator.toString();
            pi += " ";
        }

        return "RegionInformation [" +
                "BasicInformation=" + bi +
                ", ThreatAssessments=" + ta +
                ", Embassies=" + em +
                ", AssistanceInformation=" + ai +
                ", ContentNodes=" + cn +
                ", Incidents=" + ri +
                ", Images=" + im +
                ", StructureNodes=" + sn +
                ", PointsOfInterest=" + pi +
                "]";
    }
}
