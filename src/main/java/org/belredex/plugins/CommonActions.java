/*
 * Dispatches several unrelated device actions by name for a Cordova caller: viewing a URI,
 * composing a send intent with an optional attachment, opening a link, checking for and swapping
 * in a database file, and changing the app locale. execute always parses the optional string
 * fields of the first argument object first, defaulting each to "", and then branches on the
 * action. The intent actions fall through to a plain OK, while the database and language actions
 * return their own results. saveCalendar is a static helper, separate from execute, that writes an
 * event and a reminder through the calendar content provider.
 */
package org.belredex.plugins;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonActions extends Plugin {
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result;
		JSONObject jso = new JSONObject();
		try {
			// Parsing happens before the action is checked, so every action, even checkDatabase,
			// needs an object as the first argument or it ends in JSON_EXCEPTION. "parametro" is
			// used only by change_system_lang.
			JSONObject jo 				= args.getJSONObject(0);
			String fileF				= jo.has("file")		? jo.getString("file") 		: "";
			String mimeF				= jo.has("mime")		? jo.getString("mime") 		: "";
			String subjectF				= jo.has("subject")		? jo.getString("subject") 	: "";
			String mailF				= jo.has("mail")		? jo.getString("mail") 		: "";
			String textF				= jo.has("text")		? jo.getString("text") 		: "";
			String textP				= jo.has("parametro")	? jo.getString("parametro") : "";
			
			if (action.equals("view")) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW); 
				sendIntent.setDataAndType(Uri.parse(fileF), mimeF);
				// startActivityForResult returns immediately, so the caller gets the OK at the end
				// of execute without waiting for the launched activity to finish.
				this.cordova.startActivityForResult(this, sendIntent, 0);				
			}
			else if (action.equals("mail")) {
				Intent iMailMe = new Intent(Intent.ACTION_SEND);
				// This type is replaced by mimeF two lines down, so the type the chooser sees is
				// always the "mime" field. The stream extra is added only when "file" is
				// non-empty.
				iMailMe.setType("application/octet-stream");
				iMailMe.putExtra(Intent.EXTRA_EMAIL,new String[] {mailF});
				iMailMe.putExtra(Intent.EXTRA_SUBJECT, subjectF);
				iMailMe.putExtra(Intent.EXTRA_TEXT, textF);
				if (!fileF.equals("")) iMailMe.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileF));
				iMailMe.setType(mimeF);
				this.cordova.startActivityForResult(this, iMailMe, 0);
			} else if(action.equals("navigate")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileF));
				this.cordova.startActivityForResult(this, browserIntent, 0);
            }
            else if(action.equals("checkDatabase")) {
                String pathDB;
                // checkDatabase and prepopulateDB build the same path under the app's data
                // directory, so both report on the same source file.
                pathDB = cordova.getActivity().getApplicationInfo().dataDir + "/app_database/";
                pathDB = pathDB + "DroidMart.db";

                File file = new File(pathDB);

                if(file.exists()) {
                    jso.put("result",true);
                    jso.put("message","The old Database Exists!");
                }else{
                    jso.put("result",false);
                    jso.put("message","Not Existss!");
                }

                return new PluginResult(PluginResult.Status.OK,jso);
            }
            else if(action.equals("prepopulateDB")) {
                String pathDB;
                pathDB = cordova.getActivity().getApplicationInfo().dataDir + "/app_database/";
                pathDB = pathDB + "DroidMart.db";

                File file = new File(pathDB);

                if(file.exists()) {
                    // prepopulateDB runs only when the source file exists, and it returns nothing.
                    // "result":true therefore reports only that the source was present, not that a
                    // swap took place.
                    prepopulateDB();
                    jso.put("result",true);
                    jso.put("message","The Stupid Database as beed updated!");
                }else{
                    jso.put("result",false);
                    jso.put("message","The Stupid Database as STUPID!");
                }

                return new PluginResult(PluginResult.Status.OK,jso);
            }
            else if(action.equals("change_system_lang")){
                changeLanguage(textP);
                return new PluginResult(PluginResult.Status.OK);
            }

            else {
                return new PluginResult(PluginResult.Status.ERROR, "Invalid Action!");
            }

			// Only view, mail and navigate reach this line. Every other branch has already
			// returned.
			result =  new PluginResult(PluginResult.Status.OK);
		} catch (JSONException e) {
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return result;
	}

    // Replaces the WebView database file with DroidMart.db when the former exists
    void prepopulateDB(){
        String pathM;
        pathM = cordova.getActivity().getApplicationInfo().dataDir + "/app_database/";
        // On API levels at or below GINGERBREAD_MR1 nothing is moved. Otherwise the target is
        // touched only if it already exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            String pathDB = pathM + "file__0/";
            String myPath = pathDB + "0000000000000001.db";

            String strIn = pathM + "DroidMart.db";
            File file = new File(strIn);

            File f2 = new File(myPath);
            if (f2.exists()) {
                // The existing target is deleted before the rename so the destination path is
                // free. The source is moved, not copied, so afterwards checkDatabase reports
                // false.
                f2.delete();
                Log.e("org.opencorebaking.com","2Eliminar "+ file.getPath());
                file.renameTo(f2);
            }
        }
    }

    /**
     * Builds a Locale from the key exactly as given, sets it as the JVM default and pushes a fresh
     * Configuration holding it to the activity's base-context resources. An empty key produces a
     * Locale with an empty language.
     */
    void changeLanguage(String claveIdioma){
        Locale appLoc = new Locale(claveIdioma);
        Locale.setDefault(appLoc);
        Configuration appConfig = new Configuration() ;
        appConfig.locale = appLoc ;
        cordova.getActivity().getBaseContext().getResources().updateConfiguration(appConfig, cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Takes the first calendar matching selected=1, inserts an event with the given title,
     * description, location and start and end millis, then adds a reminder on that event with
     * minutes set to 120. When no calendar matches it returns without writing anything.
     */
    public static void saveCalendar(Context ctx, String title, String description, String location, Calendar cal_start, Calendar cal_end){

        Cursor cursor = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[]{ "_id", "displayname" }, "selected=1", null, null);
        // The cursor is positioned on the first row before the loop, and each pass reads one row
        // and then advances, so the arrays fill in query order.
        cursor.moveToFirst();
        // fetching calendars name
        String CNames[] = new String[cursor.getCount()];

        // fetching calendars id
        final int[] CIds = new int[cursor.getCount()];
        for (int i = 0; i < CNames.length; i++) {
            CIds[i] = cursor.getInt(0);
            CNames[i] = cursor.getString(1);
            cursor.moveToNext();
        }
        cursor.close();
        if (CIds.length == 0) return;

        ContentValues event = new ContentValues();
        event.put("calendar_id", CIds[0]);
        event.put("title", title);
        event.put("description", description);
        event.put("eventLocation", location);

        event.put("dtstart", cal_start.getTimeInMillis());
        event.put("dtend",  cal_end.getTimeInMillis());
        event.put("hasAlarm",1);

        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        Uri url = ctx.getContentResolver().insert(eventsUri, event);
        long eventID = Long.parseLong(url.getLastPathSegment());

        ContentValues cv_alarm = new ContentValues();
        cv_alarm.put("event_id", eventID);
        cv_alarm.put("method", 1);
        cv_alarm.put("minutes", 120);
        ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), cv_alarm);
    }
}
