/*
 * Cordova plugin that answers the getString action with a JSON object of Android string resources
 * looked up by name. A successful result carries SYSTEM_LANG (default locale language) and
 * SYSTEM_ID (Build.FINGERPRINT), plus one entry per requested name, resolved in the given
 * packageName or else in the app's own package. Any other action yields INVALID_ACTION, and JSON
 * parsing errors yield JSON_EXCEPTION.
 */
package com.renvovia.plugins.resources;

import android.os.Build;

import java.util.Locale;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalResources extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
        PluginResult r;
        
        if(action.equals("getString")){
			JSONObject resources = new JSONObject();
			try {
				JSONObject param = data.getJSONObject(0);

				if (param != null) {
					JSONArray resourceNames = null;
					// Without a resources array no names are looked up, which leads to the
					// NO_RESULT path below.
					if (param.has("resources"))
						resourceNames = param.getJSONArray("resources");
					String sPackageName;
					if (param.has("packageName")) {
						sPackageName = param.getString("packageName");
					} else {
						sPackageName = this.cordova.getActivity().getApplicationContext().getPackageName();
					}

					resources.put("SYSTEM_LANG", Locale.getDefault().getLanguage());
					resources.put("SYSTEM_ID", Build.FINGERPRINT);

					// If no names are requested, the filled object is discarded and NO_RESULT with
					// keepCallback is returned instead.
					if (resourceNames != null && resourceNames.length() > 0 && sPackageName != null) {
						for (int nbElem = 0; nbElem < resourceNames.length(); nbElem++) {
							// A name that does not resolve yields null, and org.json's put with a
							// null value removes the key, so unknown names are left out; a
							// repeated name just overwrites its own entry.
							resources.put(resourceNames.getString(nbElem),
									getStringResource(resourceNames.getString(nbElem), sPackageName));
						}
						return new PluginResult(PluginResult.Status.OK, resources);
					}
				}
				r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
			} catch (JSONException e) {
				r = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		} else {
			r = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
        
        return r;
	}
	

	/**
	 * getIdentifier returns 0 when no string resource of that name exists in the package, so the
	 * method returns null.
	 */
	private String getStringResource(String resName, String sPackageName) {
		String ret = null;
		int resId = this.cordova.getActivity().getApplicationContext().getResources().getIdentifier(resName, "string", sPackageName);
		if(resId != 0) {
			ret = this.cordova.getActivity().getApplicationContext().getString(resId);
		}
		return ret;
	}
}
