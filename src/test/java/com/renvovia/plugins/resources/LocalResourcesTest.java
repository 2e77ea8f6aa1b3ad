/*
 * Calls the LocalResources plugin through PluginHostExample and checks its answers. Named texts
 * come back with the system language and build fingerprint. When no names are given, the answer is
 * NO_RESULT with the callback kept. Other actions and missing arguments are refused.
 */
package com.renvovia.plugins.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import java.util.Locale;

import org.apache.cordova.api.PluginResult;
import org.belredex.plugins.PluginHostExample;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalResourcesTest {

    private Activity activity;

    @Before
    public void startApp() {
        activity = PluginHostExample.startApp();
    }

    private PluginResult call(String action, String args) throws Exception {
        // Arguments are parsed by org.json, which accepts the unquoted keys and single-quoted
        // strings used below.
        return PluginHostExample.call(activity, "LocalResources", action, new JSONArray(args));
    }

    @Test
    public void getStringAnswersTheNamedTextsWithLanguageAndId() throws Exception {
        PluginResult result = call("getString", "[{resources:['save','if_invalid_date','no_such_text']}]");
        assertEquals(PluginResult.Status.OK, result.getStatus());
        JSONObject texts = new JSONObject(result.getMessage());
        assertEquals("Save", texts.getString("save"));
        assertEquals("The date is not valid.", texts.getString("if_invalid_date"));
        // A name with no matching text is left out rather than answered with an empty value.
        assertFalse(texts.has("no_such_text"));
        assertEquals(Locale.getDefault().getLanguage(), texts.getString("SYSTEM_LANG"));
        assertEquals(Build.FINGERPRINT, texts.getString("SYSTEM_ID"));
    }

    @Test
    public void withoutNamesNoResultKeepsTheCallback() throws Exception {
        for (String args : new String[] {"[{}]", "[{resources:[]}]"}) {
            PluginResult result = call("getString", args);
            assertEquals(PluginResult.Status.NO_RESULT, result.getStatus());
            // Both a missing resources key and an empty list give no result yet keep the callback
            // open.
            assertTrue(result.getKeepCallback());
        }
    }

    @Test
    public void otherActionsAndMissingArgumentsAreRefused() throws Exception {
        assertEquals(PluginResult.Status.INVALID_ACTION, call("getColor", "[{}]").getStatus());
        // An empty argument array has no object at index 0, so the call fails with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("getString", "[]").getStatus());
    }
}
