/*
 * Checks the LocalBackup plug-in through the Robolectric host in PluginHostExample. Each test gets
 * a fresh activity and points backupName at a file in the app's data folder, then calls backup and
 * restore as a page would. The first test writes a database, backs it up, overwrites it and
 * restores it. The second starts with neither file and expects errors.
 */
package org.belredex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    private Activity activity;
    private File webViewDb;
    private File backup;

    @Before
    public void startApp() {
        activity = PluginHostExample.startApp();
        String dataDir = activity.getApplicationInfo().dataDir;
        // This is the database file the backup action copies. startApp only makes its folder, so
        // the file exists only once a test writes it, which the second test relies on.
        webViewDb = new File(dataDir, "app_database/file__0/0000000000000001.db");
        backup = new File(dataDir, "mart.bkp");
    }

    private PluginResult call(String action) throws Exception {
        // Every call passes the full backup path as backupName, inside a one-object argument
        // array.
        return PluginHostExample.call(activity, "LocalBackup", action,
                new JSONArray().put(new JSONObject().put("backupName", backup.getPath())));
    }

    @Test
    public void backupCopiesTheWebViewDatabaseAndRestoreCopiesItBack() throws Exception {
        Files.write(webViewDb.toPath(), "sales of monday".getBytes());
        PluginResult saved = call("backup");
        assertEquals(PluginResult.Status.OK, saved.getStatus());
        assertTrue(new JSONObject(saved.getMessage()).getBoolean("result"));
        assertEquals("sales of monday", new String(Files.readAllBytes(backup.toPath())));

        Files.write(webViewDb.toPath(), "sales of tuesday".getBytes());
        assertEquals(PluginResult.Status.OK, call("restore").getStatus());
        assertEquals("sales of monday", new String(Files.readAllBytes(webViewDb.toPath())));

        // With an empty options object the backup goes to app_database/backup.bkp. It must hold
        // Monday's text, because the restore above put that back into the database.
        PluginHostExample.call(activity, "LocalBackup", "backup", new JSONArray("[{}]"));
        assertEquals("sales of monday", new String(Files.readAllBytes(new File(activity.getApplicationInfo().dataDir, "app_database/backup.bkp").toPath())));
    }

    @Test
    public void backupWithoutDatabaseAndRestoreWithoutBackupAnswerError() throws Exception {
        assertEquals(PluginResult.Status.ERROR, call("backup").getStatus());
        assertFalse(backup.exists());

        PluginResult restored = call("restore");
        assertEquals(PluginResult.Status.ERROR, restored.getStatus());
        // The error message names the missing backup path.
        assertTrue(restored.getMessage().contains(backup.getPath()));
    }
}
