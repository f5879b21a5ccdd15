/*
 * Read-only holder for the fields of an authentification reply, with field names matching the
 * reply's JSON keys. It has no setters, so its values can only be written into the private fields
 * directly, as a reflective JSON parser does.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.zenratra.keosklib.util.AppConfig;

/**
 * The fields every authentification reply may carry, named as the reply's JSON keys.
 */
public class GenericAuthentificatorApiCallResponse {
    private String error;
    private String message;
    private String warning_date;
    private String warning_link;
    private String expire_date;
    private String expired_link;
    /**
     * A nested object, unlike the string fields beside it.
     */
    private AppConfig.AppSettings appSettings;

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getWarning_date() {
        return warning_date;
    }

    public String getWarning_link() {
        return warning_link;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getExpired_link() {
        return expired_link;
    }

    public AppConfig.AppSettings getAppSettings() {
        return appSettings;
    }
}
