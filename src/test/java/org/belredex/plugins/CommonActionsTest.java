/*
 * Calls the CommonActions plugin through PluginHostExample and checks its effects. These are the
 * intents started for view, mail and navigate, the DroidMart.db check and move under the
 * app_database folder, a language change seen by LocalResources, the refusals, and saveCalendar's
 * writes to a calendar provider. Started intents are taken from the activity's shadow.
 * CalendarProvider records inserted rows so the test can read them back.
 */
package org.belredex.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonActionsTest {

    private Activity activity;
    private File appDatabase;

    @Before
    public void startApp() {
        activity = PluginHostExample.startApp();
        // Both database files are looked for in app_database under the app's data directory.
        appDatabase = new File(activity.getApplicationInfo().dataDir, "app_database");
    }

    private PluginResult call(String action, String args) throws Exception {
        return PluginHostExample.call(activity, "CommonActions", action, new JSONArray(args));
    }

    private Intent started() {
        // Returns and removes the next started intent, or null when none is left, so each call's
        // intent is checked in turn.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void viewMailAndNavigateStartTheirIntents() throws Exception {
        assertEquals(PluginResult.Status.OK,
                call("view", "[{file:'file:///sdcard/report.pdf', mime:'application/pdf'}]").getStatus());
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file:///sdcard/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        // The file becomes EXTRA_STREAM only when it is given; the next call, without one, checks
        // that.
        call("mail", "[{mail:'shop@example.com', subject:'Invoice', text:'Attached', file:'file:///sdcard/i.pdf', mime:'application/pdf'}]");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"shop@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Invoice", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/i.pdf"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", mail.getType());

        call("mail", "[{mail:'shop@example.com', text:'No attachment', mime:'text/plain'}]");
        assertFalse(started().hasExtra(Intent.EXTRA_STREAM));

        call("navigate", "[{file:'https://example.com/help'}]");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());
    }

    @Test
    public void checkDatabaseTellsWhetherDroidMartDbExists() throws Exception {
        assertFalse(new JSONObject(call("checkDatabase", "[{}]").getMessage()).getBoolean("result"));
        Files.write(new File(appDatabase, "DroidMart.db").toPath(), new byte[] {1});
        PluginResult result = call("checkDatabase", "[{}]");
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertTrue(new JSONObject(result.getMessage()).getBoolean("result"));
    }

    @Test
    public void prepopulateDbMovesDroidMartOverTheWebViewDatabaseOnlyWhenThatExists() throws Exception {
        File droidMart = new File(appDatabase, "DroidMart.db");
        // The WebView's own database file, which prepopulateDB replaces.
        File webViewDb = new File(appDatabase, "file__0/0000000000000001.db");
        // The distinct contents let the test tell the moved file from the one it replaces.
        Files.write(droidMart.toPath(), "shipped".getBytes());

        // With no WebView database yet, the call still answers OK but moves nothing.
        assertEquals(PluginResult.Status.OK, call("prepopulateDB", "[{}]").getStatus());
        assertTrue(droidMart.exists());
        assertFalse(webViewDb.exists());

        // An existing WebView file is what makes the next call move DroidMart.db.
        Files.write(webViewDb.toPath(), "empty".getBytes());
        PluginResult moved = call("prepopulateDB", "[{}]");
        assertEquals(PluginResult.Status.OK, moved.getStatus());
        assertTrue(new JSONObject(moved.getMessage()).getBoolean("result"));
        assertFalse(droidMart.exists());
        assertEquals("shipped", new String(Files.readAllBytes(webViewDb.toPath())));
        // DroidMart.db is gone after the move, so a second move answers false.
        assertFalse(new JSONObject(call("prepopulateDB", "[{}]").getMessage()).getBoolean("result"));
    }

    @Test
    public void changeSystemLangIsSeenByGetString() throws Exception {
        // parametro names the language to switch to, and the change is seen by another plugin's
        // getString.
        assertEquals(PluginResult.Status.OK, call("change_system_lang", "[{parametro:'es'}]").getStatus());
        PluginResult strings = PluginHostExample.call(activity, "LocalResources", "getString",
                new JSONArray("[{resources:['save']}]"));
        assertEquals("es", new JSONObject(strings.getMessage()).getString("SYSTEM_LANG"));
    }

    @Test
    public void unknownActionAndMissingArgumentsAreRefused() throws Exception {
        PluginResult unknown = call("print", "[{}]");
        assertEquals(PluginResult.Status.ERROR, unknown.getStatus());
        // This plugin answers an unknown action with ERROR and a message, not with INVALID_ACTION.
        assertEquals("Invalid Action!", unknown.getMessage());
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("view", "[]").getStatus());
        // Null shows that the failed view call started nothing.
        assertNull(started());
    }

    /** Stand-in for Android's calendar provider: two selected calendars and one that is not. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Rows are id then name; the first row, id 7, is the calendar saveCalendar must pick.
         */
        final List<Object[]> selected = new ArrayList<>(List.of(new Object[] {7, "Shop"}, new Object[] {9, "Home"}));
        final List<ContentValues> events = new ArrayList<>();
        final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the selected-calendars query returns rows; every other query gets an empty
            // cursor with the columns asked for.
            if (uri.getPath().equals("/calendars") && "selected=1".equals(selection)) {
                selected.forEach(cursor::addRow);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any path other than /events is taken as the reminders table.
            List<ContentValues> table = uri.getPath().equals("/events") ? events : reminders;
            table.add(values);
            // Ids count from 41 in each table, so the first event and the first reminder both get
            // 41.
            return ContentUris.withAppendedId(uri, 40 + table.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void saveCalendarAddsAnEventWithA120MinuteAlarmToTheFirstSelectedCalendar() {
        // Registers the provider under the calendar authority so saveCalendar's queries and
        // inserts reach it.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR, 1);

        CommonActions.saveCalendar(activity, "Delivery", "Order 12", "Main Street", start, end);

        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.get(0);
        assertEquals(7, (int) event.getAsInteger("calendar_id"));
        assertEquals("Delivery", event.getAsString("title"));
        assertEquals("Order 12", event.getAsString("description"));
        assertEquals("Main Street", event.getAsString("eventLocation"));
        assertEquals(start.getTimeInMillis(), (long) event.getAsLong("dtstart"));
        assertEquals(end.getTimeInMillis(), (long) event.getAsLong("dtend"));
        assertEquals(1, (int) event.getAsInteger("hasAlarm"));
        ContentValues reminder = calendar.reminders.get(0);
        // 41 is the id the provider returned for the event, so the reminder is tied to that event.
        assertEquals(41, (long) reminder.getAsLong("event_id"));
        // Method 1 is CalendarContract's alert reminder, here set 120 minutes ahead.
        assertEquals(1, (int) reminder.getAsInteger("method"));
        assertEquals(120, (int) reminder.getAsInteger("minutes"));

        // With no selected calendar, saveCalendar adds no event, so the count stays at one.
        calendar.selected.clear();
        CommonActions.saveCalendar(activity, "Delivery", "Order 13", "Main Street", start, end);
        assertEquals(1, calendar.events.size());
    }
}
