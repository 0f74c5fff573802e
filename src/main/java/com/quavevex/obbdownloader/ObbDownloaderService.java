/*
 * Configures the library's downloader service with a key, salt and alarm receiver class, all held
 * in static fields. Static setters change those fields before the system creates the service, and
 * every instance reads the same values. expansionFilesDelivered checks for the main and patch
 * files on storage. onStart and onStartCommand forward to the base class. TogglePause switches
 * between pause and continue requests.
 */
package com.quavevex.obbdownloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.quavevex.obbdownloader.DownloaderLibrarySrc.Helpers;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IStub;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.impl.DownloaderService;

public class ObbDownloaderService extends DownloaderService {

	private static final String LOG_TAG = "OBB_DL";

	/**
	 * Static so callers can set it before the service exists; it stays empty until
	 * setBase64PublicKey is called.
	 */
	private static String Base64PublicKey = "";
	// placeholder salt; replace with the application's own values
	private static byte[] Salt = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19, 20 };
	private static int MainVersionCode = 0;
	private static int PatchVersionCode = 0;
	private static long MainFileSize = 0;
	private static long PatchFileSize = 0;
	
	// -- download stuff
	private static int DownloadState = 0;
	private static float CurrentSpeed;
	private static long TimeRemaining;
	private static long OverallTotal;
	private static long OverallProgress;
	private static IStub downloaderClientStub;

	@Override
	public String getPublicKey() {
		return Base64PublicKey;
	}

	@Override
	public byte[] getSALT() {
		return Salt;
	}

	/**
	 * Names ObbAlarmReceiver, whose onReceive starts this service again when a download is still
	 * required.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return ObbAlarmReceiver.class.getName();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);  
		startDownloadService(intent);
		Log.i(LOG_TAG, "ObbDownloaderService.onStart");
	}
	
	private void startDownloadService(Intent intent) {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		startDownloadService(intent);
		Log.i(LOG_TAG, "ObbDownloaderService.onStartCommand");
		
	    // If the system kills the service, it is not recreated until something starts it again,
	    // such as the alarm receiver or OBBInitializer.
	    return Service.START_NOT_STICKY; 
	}
	
	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		super.onClientUpdated(clientMessenger);
		Log.i(LOG_TAG, "ObbDownloaderService.onClientUpdated");
	}
	
	/**
	 * Stores the caller's array reference, so later changes to that array show up in getSALT.
	 */
	public static void setSalt(byte[] value) {
		Salt = value;
	}
	
	public static void setBase64PublicKey(String value) {
		Base64PublicKey = value;
	}

	public static void setMainVersionCode(int value) {
		MainVersionCode = value;
	}

	public static void setPatchVersionCode(int value) {
		PatchVersionCode = value;
	}

	/**
	 * Takes an int, so sizes above Integer.MAX_VALUE cannot be passed even though the field is a
	 * long.
	 */
	public static void setMainFileSize(int value) {
		MainFileSize = value;
	}

	public static void setPatchFileSize(int value) {
		PatchFileSize = value;
	}

	/**
	 * Returns true without checking any file when MainVersionCode is 0 or less. Otherwise the main
	 * file must exist, and so must the patch file when PatchVersionCode > 0. Example: main 5
	 * present and patch 0 gives true; main 5 present and patch 3 missing gives false.
	 */
	public static boolean expansionFilesDelivered(Context context) {
		boolean returnValue = true;
		
		if(MainVersionCode > 0) {
			
			Log.i("OBBDownloader", "Main version is greater than 0");
			String fileName = Helpers.getExpansionAPKFileName(context, true, MainVersionCode);
			
			if (!Helpers.doesFileExistAtPath (context, fileName)) {
				
				returnValue = false;
				Log.i(LOG_TAG, String.format("ObbDownloaderService.expansionFilesDelivered - File does not exist at path: (%s), returning %s for main.", fileName, returnValue));
				return returnValue;
			} 
			
			
			// The patch check happens only inside the main branch, so a patch version alone is
			// never checked.
			if(PatchVersionCode > 0) {
				fileName = Helpers.getExpansionAPKFileName(context, false, PatchVersionCode);
				if(!Helpers.doesFileExistAtPath(context, fileName)) {
					returnValue = false;
					Log.i(LOG_TAG, String.format("ObbDownloaderService.expansionFilesDelivered returning %s for patch", returnValue));
					return returnValue;
				}
				
			}
			
			Log.i(LOG_TAG, String.format("ObbDownloaderService.expansionFilesDelivered - File exists at path: (%s), returning %s for main.", fileName, returnValue));
		}
		
		return returnValue;
	}
	
	/**
	 * Per-instance and initially false; it records only the calls made through TogglePause.
	 */
	private boolean isPaused = false;
	
	public void TogglePause() {		
		// The first call requests a pause, the next one a continue, and so on.
		if(isPaused)
			this.requestContinueDownload();
		else
			this.requestPauseDownload();
		
		isPaused = !isPaused;
		Log.i(LOG_TAG, String.format("ObbDownloaderService.TogglePaused - isPaused = %s", isPaused));
		
	}
}
