/*
 * Writes trace lines at debug level through android.util.Log, under the tag BXL unless a tag is
 * given.
 */
package com.bixolon.android.library;

import android.util.Log;

/** The library's trace log, written to android.util.Log. */
public class TextLog {

    private static final String TAG = "BXL";

    public static final TextLog log = new TextLog();

    public void o(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void o(String msg) {
        o(TAG, msg);
    }
}
