// Stand-in for Cordova 2.x's CordovaInterface (Cordova is a host program that no registry serves):
// only what this project's plug-ins call.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    void startActivityForResult(Plugin command, Intent intent, int requestCode);
}
