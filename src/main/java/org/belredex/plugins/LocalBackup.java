/*
 * Copies the WebView's database file under file__0 to a backup file, or copies a backup file back
 * over it, for a Cordova caller. execute resolves both paths, dispatches to goBackup or goRestore,
 * and maps a string status to OK with a {"result","message"} object, ERROR with the message text,
 * or JSON_EXCEPTION. The helpers stream bytes in 1 KB chunks and report failures through the
 * shared msg field, which execute resets at the start of each call.
 */
package org.belredex.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalBackup extends Plugin {
	 /**
	  * Collects status and error text from execute and the helpers during a single call, and
	  * becomes the ERROR message.
	  */
	 String  msg = "";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		
		String pathM;
        pathM = cordova.getActivity().getApplicationInfo().dataDir + "/app_database/";
			
		String DB1 = pathM + "file__0/0000000000000001.db";
		JSONObject jso = new JSONObject();
		
		String result ="ERROR";
		msg = "";
		try {
			JSONObject jo 			= args.getJSONObject(0);										
			// The same name is the destination of a backup and the source of a restore. It
			// defaults to backup.bkp in the app_database directory.
			String outputFileName 	= jo.has("backupName")	? jo.getString("backupName")		: pathM + "backup.bkp";
			try {
				if (action.equals("backup")) {
					// "result":true is added only for backup, so a successful restore returns an
					// object holding only "message". A missing database leaves the status "ERROR"
					// with msg still empty.
					jso.put("result",true);
					if(DBExists(DB1)) {
						msg += "Backup File : " +DB1+"\n";
						if (goBackup(DB1,outputFileName)) result ="OK";
					}
				}else if (action.equals("restore")) {
					
					if (goRestore(outputFileName,DB1)) {result ="OK";}
				}
				jso.put("message",msg);
			} catch (FileNotFoundException e) {
				result = "ERROR";
				msg = e.getMessage();
			}
		}catch (JSONException e){
			
			result = "EXCEPTION";
			msg = e.getMessage();
		}
		
		PluginResult pluginResult;
		// An action other than backup or restore leaves the status at "ERROR", so it returns ERROR
		// with an empty message.
		if (result.equals("ERROR"))	pluginResult = new PluginResult(PluginResult.Status.ERROR,msg);
		else if (result.equals("EXCEPTION")) pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION,msg);
		else pluginResult =  new PluginResult(PluginResult.Status.OK,jso);
		
		return pluginResult;
	}
	
	/**
	 * Checks the source exists and then copies it to strOut. It returns true after a full copy,
	 * false with the IO message on a copy failure, and false with a "Not Exists" message when the
	 * source is missing.
	 */
	private boolean goBackup(String strIn, String strOut)  throws FileNotFoundException {
			Boolean result = false;
			File dbFile = new File(strIn);
			
			result = dbFile.exists();	
			if (result) {
				InputStream myInput = new FileInputStream(strIn);
				try {
					OutputStream myOut = new FileOutputStream(strOut);
					// read returns -1 at end of stream, which stops the loop. A 3000-byte file is
					// copied as 1024 + 1024 + 952 bytes.
					byte[] buffer = new byte[1024];
					int length;
	            
					while ((length = myInput.read(buffer)) > 0){
						myOut.write(buffer, 0, length);
					}
					    myOut.flush();
						myOut.close();
						myInput.close();
						result = true;
				}catch (FileNotFoundException e) {
					msg = e.getMessage();
					result = false;
				}catch (IOException e) {
					msg = e.getMessage();
					result = false;
				}
			}else {
				msg = "File "+strIn+" Not Exists!";
			}
			
			return result;
		}
	
	/**
	 * Opens the backup directly, so a missing backup throws FileNotFoundException out to execute.
	 * The FileOutputStream creates the database file or truncates it before copying.
	 */
	private boolean goRestore(String strIn, String strOut)  throws FileNotFoundException {
			Boolean result = false;
			File dbFile = new File(strIn);
			
			result = dbFile.exists();	
			InputStream myInput = new FileInputStream(strIn);

			 try {
				 OutputStream myOut = new FileOutputStream(strOut);
				 byte[] buffer = new byte[1024];
				 int length;

				while ((length = myInput.read(buffer)) > 0){
				  myOut.write(buffer, 0, length);
				}
				myOut.flush();
				myOut.close();
				myInput.close();
				result = true;
				
			}catch (FileNotFoundException e) {
				msg = e.getMessage();
				result = false;
			}catch (IOException e) {
				msg = e.getMessage();
				result = false;
			}
		return result;
	}
	
	private boolean DBExists(String sFile){
 	    File file = new File(sFile);
 	    return(file.exists());
	}
}
