/*
 * Holds one emergency status parsed from JSON together with a derived active flag and minutes
 * left. parseStatuses builds every status, then compares the current time with the emergency mode
 * time stored in Preferences to mark it active during the following hour. The getters return these
 * values as computed at parse time.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Defines an instance for resolving emergency status for users and their whereabouts. Will contain
 *  information about user's state as emergency: resolved or not.
 */

public class EmergencyStatus {
    private boolean isActive;
    private boolean resolved;
    private Date resolvedTime;
    private int key;
    private int minutesLeft;

    /**
     * isActive and minutesLeft are left for parseStatuses to set.
     */
    EmergencyStatus(int key, boolean resolved, Date resolvedTime) {
        super();
        this.resolvedTime = resolvedTime;
        this.key = key;
        this.resolved = resolved;
    }

    /**
     * Any failure, including one bad entry or unparsable date, is logged and gives an empty array.
     */
    static EmergencyStatus[] parseStatuses(Context context, JSONArray statuses) {
        EmergencyStatus[] emptyResult = new EmergencyStatus[0];

        try {
            JSONObject raw;
            ArrayList<EmergencyStatus> statusesArray = new ArrayList<>();
            for (int i = 0; i < statuses.length(); i++) {
                raw = statuses.getJSONObject(i);
                Date resolvedTime = null;
                // A missing or JSON-null resolvetime leaves resolvedTime null.
                if (raw.has("resolvetime") && !raw.isNull("resolvetime")) {
                    // Z reads a numeric offset such as +0200 after the seconds.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    String resolvedState = raw.getString("resolvetime");
                    resolvedTime = simpleDateFormat.parse(resolvedState);
                }
                EmergencyStatus status = new EmergencyStatus(raw.getInt("key"), raw.getBoolean("resolved"), resolvedTime);

                status.isActive = false;
                status.minutesLeft = 0;

                // The same stored time applies to every status in the array; resolvetime plays no
                // part in the active check.
                long lastResolvedTime = Preferences.getEmergencyModeTime(context);
                Date sysTime = new Date();
                long diff = sysTime.getTime() - lastResolvedTime;

                // Emergency mode stays active for one hour
                if (diff < 60L * 60L * 1000L) {
                    status.isActive = true;
                    // Truncated to whole minutes: a diff of 15 min 30 s is 930000 ms, and (3600000
                    // - 930000) / 60000 gives 44.
                    status.minutesLeft = (int) ((60L * 60L * 1000L - diff) / (60L * 1000L));

                }

                statusesArray.add(status);

            }

            return statusesArray.toArray(new EmergencyStatus[statusesArray.size()]);

        } catch (Exception e) {
            Log.e(EmergencyStatus.class.getSimpleName(), e.getMessage() + "\n" + Log.getStackTraceString(e));
            return emptyResult;
        }
    }

    /**
     * Get key
     *
     * @return key
     */
    public int getKey() {
        return key;
    }

    /**
     * Get minutes left for resolution.
     *
     * @return minutesLeft
     */
    public Integer getMinutesLeft(Context context) {
        // Fixed when parsed; context is unused, so the value does not count down between reads.
        return minutesLeft;
    }

    /**
     * Get if resolved
     *
     * @return resolved
     */
    public Boolean getResolved() {
        return resolved;
    }

    /**
     * Get resolved time
     *
     * @return resolvedTime
     */
    public Date getResolvedTime() {
        return resolvedTime;
    }

    /**
     * Get if Emergency status is active
     *
     * @return if active
     */
    public Boolean isActive(Context context) {
        // Fixed when parsed; it does not turn false once the hour passes unless the statuses are
        // parsed again.
        return isActive;
    }


    @Override
    public String toString() {
        String _resolvedTime  = "null";
        if (resolvedTime!=null){
            _resolvedTime = resolvedTime.toString();
        }

        return "EmergencyStatus [key=" + key + ", IsActive=" +
                isActive + ", Resolved=" +
                resolved + ", ResolvedTime=" +
                _resolvedTime + ", MinutesLeft=" +
                minutesLeft + "]";
    }
}
