/*
 * Reads enterprise-managed app restrictions (automaticSSO, prefilledEmail, prefilledPhonenumber)
 * from the platform RestrictionsManager and wraps them in an immutable value object.
 * readRestrictions builds the object on its first successful read and stores it in a static field,
 * which later calls return as is. A null result, returned below Lollipop or when no restrictions
 * provider exists, is not cached, so every later call queries the platform again.
 */
package com.mellator.sytalin.common;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

public class AppRestrictions {

    private Boolean automaticSSO = false;
    private String prefilledEmail = null;
    private String prefilledPhonenumber = null;

    /**
     * Once set, this field is returned as is by every later call; nothing in this class clears it,
     * so restriction changes made after the first read are not picked up.
     */
    static AppRestrictions cachedInstance;

    public static AppRestrictions readRestrictions(Context context) {
        if (cachedInstance != null)
            return cachedInstance;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager myRestrictionsMgr = (RestrictionsManager) context
                    .getSystemService(Context.RESTRICTIONS_SERVICE);

            // Without a restrictions provider the device has no managed configuration, so the
            // method falls through and returns null.
            if (myRestrictionsMgr != null && myRestrictionsMgr.hasRestrictionsProvider()) {
                // These locals hold the defaults for any key that the bundle lacks, so an empty
                // bundle yields automaticSSO false and both strings null.
                Boolean automaticSSO = false;
                String prefilledEmail = null;
                String prefilledPhonenumber = null;
                Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

                if (appRestrictions.containsKey("automaticSSO")) {
                    automaticSSO = appRestrictions.getBoolean("automaticSSO");
                }
                if (appRestrictions.containsKey("prefilledEmail")) {
                    prefilledEmail = appRestrictions.getString("prefilledEmail");
                }
                if (appRestrictions.containsKey("prefilledPhonenumber")) {
                    prefilledPhonenumber = appRestrictions.getString("prefilledPhonenumber");
                }

                cachedInstance = new AppRestrictions(automaticSSO, prefilledEmail, prefilledPhonenumber);

                return cachedInstance;
            }
        }
        // Callers must handle null here; it means no managed configuration could be read, not that
        // every value is default.
        return null;
    }

    public AppRestrictions(Boolean automaticSSO, String prefilledEmail, String prefilledPhonenumber) {
        this.automaticSSO = automaticSSO;
        this.prefilledEmail = prefilledEmail;
        this.prefilledPhonenumber = prefilledPhonenumber;
    }

    public Boolean getAutomaticSSO() {
        return this.automaticSSO;
    }

    public String getPrefilledEmail() {
        return this.prefilledEmail;
    }

    public String getPrefilledPhonenumber() {
        return this.prefilledPhonenumber;
    }

    @Override
    public String toString() {
        return "AppRestrictions [automaticSSO=" + this.automaticSSO + ", prefilledEmail=" + this.prefilledEmail + ", prefilledPhonenumber=" + this.prefilledPhonenumber + "]";
    }
}
