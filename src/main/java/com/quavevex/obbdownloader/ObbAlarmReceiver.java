/*
 * Receives a broadcast and asks the marshaller to start the download service if a download is
 * still required, passing along the intent it received.
 */
package com.quavevex.obbdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderClientMarshaller;

public class ObbAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i(OBBInitializer.LOG_TAG, "ObAlarmReceiver.onReceive");
			DownloaderClientMarshaller.startDownloadServiceIfRequired(
					context, intent, ObbDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
