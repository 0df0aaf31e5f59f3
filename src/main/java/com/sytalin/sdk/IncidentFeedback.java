/*
 * Keeps per-incident feedback (a read flag, a rating, free text and an I-am-OK value) in one
 * static table keyed by incident key, and persists that table as an encrypted JSON object through
 * SytalinUtilities. The first getFeedbackForIncident call loads the table, and a missing or
 * unreadable file yields an empty table. Callers receive the instances held in the table, so
 * setter calls change the stored state directly. Nothing reaches storage until serialize is
 * called.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//IncidentFeedback class

public class IncidentFeedback
{
    /**
     * Starting values for entries created for incidents that have no stored feedback.
     */
    static final Boolean defaultIsRead = false;
    static final Integer defaultRating = 0;
    static final Integer defaultIAmOk = -1;

    /**
     * Null until the first load. Hashtable rejects null keys, so an incident whose key is null
     * makes the lookup or put throw NullPointerException.
     */
    private static Hashtable<String, IncidentFeedback> feedbackDatabase = null;

    private Boolean isRead = defaultIsRead;
    private Integer rating = defaultRating;
    private Integer iAmOk = defaultIAmOk;
    private String feedback ="";

    //Do not allow instantiation outside the package
    IncidentFeedback( Boolean isRead, Integer rating, String feedback, Integer iAmOk )
    {
        this.isRead = isRead;
        this.rating = rating;
        this.feedback = feedback;
        this.iAmOk = iAmOk;
    }

    //Private method to load or create the feedback database
    private static void ensureLoaded( Context context )
    {
        // Loads at most once: after a failed load the empty table stays in place and no retry
        // happens.
        if( feedbackDatabase == null )
        {
            if( !loadDatabase( context ) )
            {
                Log.d("IncidentFeedback", "Empty feedback database or corrupt");
                feedbackDatabase = new Hashtable<String, IncidentFeedback>();
            }
        }
    }

    //Private method to load the feedback database
    private static boolean loadDatabase( Context context )
    {
        // Entries are built in a separate table so that a failure part way through leaves
        // feedbackDatabase unset. One unreadable entry is skipped, so the others are kept.
        Hashtable<String, IncidentFeedback> newdatabase = new Hashtable<String, IncidentFeedback>();

        try
        {
            // A null result counts as a failed load, and ensureLoaded then installs an empty
            // table.
            JSONObject j = SytalinUtilities.readDecryptedObject( context, "allincidentfeedback.json" );
            if( j == null )
                return false;

            Iterator i = j.keys();

            while( i.hasNext() )
            {
                String key = (String)i.next();

                // Keys whose value is not an array are ignored. Each array is read by position:
                // index 0 holds isread, 1 rating, 2 feedback and 3 iAmOK, matching the order
                // saveDatabase accumulates them.
                if( j.get( key ) instanceof JSONArray )
                {
                    JSONArray ja = j.getJSONArray( key );
                    try
                    {
                        newdatabase.put( key, new IncidentFeedback( ja.getJSONObject(0).getBoolean( "isread" ), ja.getJSONObject(1).getInt( "rating" ), ja.getJSONObject(2).getString( "feedback" ), ja.getJSONObject(3).getInt("iAmOK") ) );
                    }
                    catch( JSONException e )
                    {
                        Log.e("IncidentFeedback", "Skipping unreadable feedback " + key + ": " + e.getMessage());
                    }
                }
            }

            // Assigned only after the loop ends, so an exception thrown above leaves the table
            // null.
            feedbackDatabase = newdatabase;
        }
        catch( Exception e )
        {
            Log.e("IncidentFeedback", e.getMessage() + "\n" + Log.getStackTraceString(e));
            return false;
        }

        return true;
    }

    //Private method to save the feedback database
    private static boolean saveDatabase( Context context )
    {
        try
        {
            JSONObject j = new JSONObject();

            // Any exception in this loop is caught below and turns into a false return before
            // anything is written. This includes a NullPointerException from a field set to null
            // through a setter.
            Set<String> keys = feedbackDatabase.keySet();

            for(String key: keys)
            {
                JSONObject isReadJSON = new JSONObject();
                isReadJSON.put("isread", feedbackDatabase.get(key).getIsRead().booleanValue() );
                JSONObject ratingJSON = new JSONObject();
                ratingJSON.put("rating", feedbackDatabase.get(key).getRating().intValue());
                JSONObject feedbackJSON = new JSONObject();
                feedbackJSON.put("feedback", feedbackDatabase.get(key).getFeedback() );
                JSONObject iAmOkJSON = new JSONObject();
                iAmOkJSON.put("iAmOK", feedbackDatabase.get(key).getIAmOk().intValue() );

                // accumulate stores the first value under a new key as it is and turns the key
                // into a JSONArray from the second call on. Each key therefore ends up as a
                // four-element array, e.g. [{isread:false},{rating:0},{feedback:""},{iAmOK:-1}]
                // for a default entry.
                j.accumulate( key, isReadJSON );
                j.accumulate( key, ratingJSON );
                j.accumulate( key, feedbackJSON );
                j.accumulate( key, iAmOkJSON );
            }

            SytalinUtilities.writeEncryptedObject( context, "allincidentfeedback.json", j );
            return true;
        }
        catch( Exception e )
        {
            Log.e("IncidentFeedback", e.getMessage() + "\n" + Log.getStackTraceString(e));
            return false;
        }
    }

    //Method to get IncidentFeedback for an Incident
    public static IncidentFeedback getFeedbackForIncident( Context context, Incident i )
    {
        if( feedbackDatabase == null )
            ensureLoaded(context);

        //If it's in the database, then return it
        IncidentFeedback idxFeedback = feedbackDatabase.get(i.getKey());
        // The stored instance itself is returned, so the caller's setter calls change what
        // serialize later writes.
        if( idxFeedback != null )
            return idxFeedback;

        //Otherwise, create a new default feedback
        idxFeedback = new IncidentFeedback( defaultIsRead, defaultRating, "", defaultIAmOk );
        // The default entry is stored at once, so the next serialize writes it and later calls
        // return this same instance.
        feedbackDatabase.put( i.getKey(), idxFeedback );

        return idxFeedback;
    }

    //Method to serialize the feedback database
    public static boolean serialize( Context context )
    {

        // The table is still null only when no getFeedbackForIncident call has loaded it. The
        // stored file is then left untouched.
        if( feedbackDatabase == null )
        {
            Log.d("IncidentFeedback", "Empty feedback database");
            return false;
        }

        return saveDatabase( context );
    }

    //Method to access private members

    public String getFeedback()
    {
        return this.feedback;
    }

    public Integer getIAmOk()
    {
        return this.iAmOk;
    }

    public Boolean getIsRead()
    {
        return this.isRead;
    }

    public Integer getRating()
    {
        return this.rating;
    }

    public void setFeedback( String feedback )
    {
        this.feedback = feedback;
    }

    public void setIAmOK( Integer iAmOk )
    {
        this.iAmOk = iAmOk;
    }

    public void setIsRead( Boolean isRead )
    {
        this.isRead = isRead;
    }

    public void setRating( Integer rating )
    {
        this.rating = rating;
    }

    @Override
    public String toString()
    {
        return "IncidentFeedback [IsRead=" + isRead.toString() + ", Rating=" + rating.toString() + ", Feedback=" + feedback +  ", IAmOK=" + iAmOk.toString() +"]";
    }
}
