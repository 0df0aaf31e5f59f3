package com.sytalin.sdk;

/**
 * Maps the threat type ids of the incident feed to Sytalin.ThreatType.
 */
class ThreatTypeUtil {

    /**
     * The id is the name of the threat type, in any case ("crime", "CIVIL_UNREST"). Any other id
     * gives UNKNOWN.
     */
    static Sytalin.ThreatType parseThreatType(String id) {
        for (Sytalin.ThreatType threatType : Sytalin.ThreatType.values()) {
            if (threatType.name().equalsIgnoreCase(id)) {
                return threatType;
            }
        }
        return Sytalin.ThreatType.UNKNOWN;
    }
}
