/*
 * Passes status bytes to the application's Handler as a cloned array in a message with what 0.
 * With no Handler it returns false and leaves the bytes alone.
 */
package com.bixolon.android.library;

import android.app.Activity;
import android.os.Handler;

/** Hands the printer's status bytes read by UsbLauncher on to the application. */
public class BxlService {

    /** Set by UsbLauncher when status arrived that no Handler took. */
    public static boolean recievedState = false;

    /**
     * Sends a copy of the status bytes to the handler as the message's obj.
     * Returns false when there is no handler to take them.
     */
    public static boolean transmitLastStatusBack(byte[] status, Handler handler, Activity activity) {
        if (handler == null) {
            return false;
        }
        handler.obtainMessage(0, status.clone()).sendToTarget();
        return true;
    }
}
