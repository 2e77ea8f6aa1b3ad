// Stand-in for Cordova 2.x's PluginResult (Cordova is a host program that no registry serves):
// the statuses and constructors this project's plug-ins use, and getters for the host.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

    public enum Status { NO_RESULT, OK, ERROR, JSON_EXCEPTION, INVALID_ACTION }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    /**
     * A status alone leaves the message null here, unlike Cordova, which fills in the status's
     * standard text.
     */
    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
