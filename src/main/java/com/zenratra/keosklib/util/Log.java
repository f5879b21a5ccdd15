/*
 * Passes error messages straight to Android's log under the given tag.
 */
package com.zenratra.keosklib.util;

/**
 * The library's logging, over Android's log.
 */
public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
