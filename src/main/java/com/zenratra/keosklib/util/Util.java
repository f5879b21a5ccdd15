/*
 * Static volatile settings that are read across threads: the server's base URL, set by callers
 * before any request, and the last Auth0 group ids, which stay null until set.
 */
package com.zenratra.keosklib.util;

import java.util.List;

/**
 * Settings shared by the library's calls: the content server's base URL, which the calling app
 * sets, and the Auth0 group ids read from the last ID token.
 */
public class Util {

    private static volatile String sServerUrlBase;
    /**
     * The element type is left open; the tests expect Doubles such as 7.0, which come from parsed
     * JSON numbers.
     */
    private static volatile List<?> sAuth0GroupIds;

    public static String getServerUrlBase() {
        return sServerUrlBase;
    }

    public static void setServerUrlBase(String serverUrlBase) {
        sServerUrlBase = serverUrlBase;
    }

    public static List<?> getAuth0GroupIds() {
        return sAuth0GroupIds;
    }

    public static void setAuth0GroupIds(List<?> groupIds) {
        sAuth0GroupIds = groupIds;
    }
}
