/*
 * Acts as the Cordova host for the project's plug-ins under Robolectric. startApp gives an
 * activity that has the database folder. load builds the plug-in class that res/xml/config.xml
 * names for a service and wires its cordova field to that activity. call runs one action on a
 * freshly loaded plug-in. The run test replays a JSON list of calls taken from the calls system
 * property. It prints each result and any activity a plug-in started.
 */
package org.belredex.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.belredex.martfree.R;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the Cordova host's part for the plug-ins, on a Robolectric activity:
 * mvn -q test -Dtest=PluginHostExample -Dcalls='[["Service","action",[args]], ...]'
 * In the calls, {dataDir} stands for the app's data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /** An activity of the app, with the folder the WebView makes for a page's database. */
    public static Activity startApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the folder is made, not the database file, so a plug-in finds no database until a
        // test writes one.
        new File(activity.getApplicationInfo().dataDir, "app_database/file__0").mkdirs();
        return activity;
    }

    /** Creates the plug-in registered under service in res/xml/config.xml, as Cordova's plug-in manager does. */
    public static Plugin load(final Activity activity, String service) throws Exception {
        XmlResourceParser xml = activity.getResources().getXml(R.xml.config);
        // Walks the XML events up to the first plugin tag whose name attribute equals service. The
        // value attribute holds the class name, and that class needs a no-argument constructor
        // that can be called from here.
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin")
                    && service.equals(xml.getAttributeValue(null, "name"))) {
                Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value"))
                        .getDeclaredConstructor().newInstance();
                // startActivityForResult passes the intent to the activity and ignores the plug-in
                // argument. The intents it starts can then be read back through Robolectric's
                // shadow in run.
                plugin.cordova = new CordovaInterface() {
                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                    @Override
                    public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                };
                return plugin;
            }
        }
        // Reached when no plugin tag matches, which includes a name that differs only in case,
        // since equals is case-sensitive.
        throw new ClassNotFoundException("No plug-in registered as " + service);
    }

    public static PluginResult call(Activity activity, String service, String action, JSONArray args)
            throws Exception {
        // A new plug-in is loaded for each call, so one call's instance fields are not seen by the
        // next. The callback id is the service and action joined, for example LocalBackupbackup.
        return load(activity, service).execute(action, args, service + action);
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("Usage: mvn -q test -Dtest=PluginHostExample -Dcalls='[[\"Service\",\"action\",[args]]]'");
            return;
        }
        Activity activity = startApp();
        // The replacement works on the raw text, so {dataDir} can sit anywhere in the JSON, for
        // example "{dataDir}/mart.bkp" inside a string argument.
        JSONArray list = new JSONArray(calls.replace("{dataDir}", activity.getApplicationInfo().dataDir));
        for (int i = 0; i < list.length(); i++) {
            JSONArray call = list.getJSONArray(i);
            PluginResult result = call(activity, call.getString(0), call.getString(1), call.getJSONArray(2));
            System.out.println(call.getString(0) + " " + call.getString(1) + ": " + result.getStatus()
                    + (result.getMessage() == null ? "" : " " + result.getMessage())
                    + (result.getKeepCallback() ? " (keep callback)" : ""));
            // getNextStartedActivity takes intents one at a time from Robolectric's queue, and
            // only one is taken after each call.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started.getAction() + " data=" + started.getData()
                        + " type=" + started.getType() + extras(started.getExtras()));
            }
        }
    }

    private static String extras(Bundle extras) {
        String text = "";
        // An intent without extras adds an empty string, so the printed line ends right after the
        // type.
        if (extras == null) {
            return text;
        }
        // The TreeSet sorts the keys, which keeps the output order stable. Object arrays are
        // spelled out, so an extra holding {"a","b"} prints as key=[a, b].
        for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text += " " + key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text;
    }
}
