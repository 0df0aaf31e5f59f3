package com.sytalin.sdk;

import java.util.Date;

/**
 * An access token for the web portals, with the time it expires.
 */
public class ApiToken {
    private String token;
    private Date expirationTimestamp;

    ApiToken(String token, Date expirationTimestamp) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getToken() {
        return token;
    }

    public Date getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
