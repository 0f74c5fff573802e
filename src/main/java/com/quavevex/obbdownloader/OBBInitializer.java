/*
 * Starts the expansion-file download service when one is required and subscribes this object to
 * its callbacks. StartOBBDownloaderService builds a pending intent that relaunches the given
 * activity class, then asks the marshaller whether a download is needed. Only in that case does it
 * create and connect a client stub. Once the service connects, onServiceConnected uses that stub's
 * messenger to register this client. The state and progress callbacks only log.
 */
package com.quavevex.obbdownloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloadProgressInfo;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderClientMarshaller;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderServiceMarshaller;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.Helpers;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IDownloaderClient;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IDownloaderService;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IStub;

public class OBBInitializer implements IDownloaderClient {
	private IStub _downloaderClientStub;
	private IDownloaderService _remoteService;
	
	public static final String LOG_TAG = "OBB_DL";

	 public int StartOBBDownloaderService(Activity mainActivity, String unityClassString) {
				
		 // Stays -1 when the class lookup or package lookup throws, because the assignment below
		 // is then never reached.
		 int startResult = -1;
		 try {
		 		  
			// Prepares a Looper only when this thread has none, since preparing a thread twice
			// throws.
			if(Looper.myLooper() == null)
			     Looper.prepare();
		   
			// Must be a fully qualified class name; an unknown name raises ClassNotFoundException,
			// which is caught below and leaves the result at -1.
			Class unityClass = Class.forName(unityClassString);
			Intent mainActivityLaunchIntent = new Intent(mainActivity.getBaseContext(), unityClass);
			// NEW_TASK lets the activity start from outside an activity context, and the MAIN
			// action with the LAUNCHER category makes the intent match the app's launcher entry.
			mainActivityLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mainActivityLaunchIntent.setAction(Intent.ACTION_MAIN);
			mainActivityLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
			// and replace its extras rather than creating another.
			PendingIntent PIntent = PendingIntent.getActivity(mainActivity.getBaseContext(), 0, mainActivityLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mainActivity.getBaseContext(), PIntent, ObbDownloaderService.class);
			
			// When no download is required, _downloaderClientStub stays null and no service
			// callbacks arrive.
			if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
				_downloaderClientStub.connect(mainActivity.getBaseContext()); 
				
				Log.i(LOG_TAG, "OBBInitializer.StartOBBDownloaderService - IStub.connect called.");			
			}
		 } catch (ClassNotFoundException e) {
			e.printStackTrace();
		 } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		 }
		 
		 return startResult;
	 }
	 
	@Override
	public void onServiceConnected(Messenger m) {
		// Runs only after StartOBBDownloaderService has created _downloaderClientStub. It registers
		// this client's messenger, then asks for the current status so callbacks begin at once.
		_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
 		_remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
	    _remoteService.requestDownloadStatus();
	    
		Log.i(LOG_TAG, "OBBInitializer.onServiceConnected");
	}

	@Override
	public void onDownloadStateChanged(int state) {
		 // Maps the numeric state to a string resource id; only the id number is logged, not the
		 // resolved text.
		 int stringResource = Helpers.getDownloaderStringResourceIDFromState(state);
		 
		 Log.i(LOG_TAG, String.format("OBBInitializer.onDownloadStateChanged - state = %s (%s)", state, stringResource));	
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.i(LOG_TAG, String.format("OBBInitializer.onDownloadProgress - speed: %s, overall progress: %s, overall total: %s, time remaining: %s ", 
				progress.mCurrentSpeed, progress.mOverallProgress, progress.mOverallTotal, progress.mTimeRemaining));
	}

}
