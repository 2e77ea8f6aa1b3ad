// Stand-in for Cordova 2.x's plug-in base class (Cordova is a host program that no registry serves):
// only what this project's plug-ins use.
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {

    /** Set by the host before execute is called: the activity that runs the page. */
    public CordovaInterface cordova;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
