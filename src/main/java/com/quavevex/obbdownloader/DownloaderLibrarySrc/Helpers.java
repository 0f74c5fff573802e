/*
 * Maps each download state to its string resource, builds expansion file names, and checks whether
 * a file exists in the app's OBB folder.
 */
package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.content.Context;

import com.zenlafen.androidbuddy.R;

import java.io.File;

/**
 * Expansion file names and places, and the text of each download state.
 */
public class Helpers 
{
	/**
	 * Any value not listed, such as 8 or 0, gives state_unknown.
	 */
	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
			case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
			case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
			case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
			case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular_permission;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
			case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
			default: return R.string.state_unknown;
		}
	}

	/**
	 * "main." or "patch.", the version code, the package name, ".obb".
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		// For example, the main file, version code 3 and package com.zenlafen.androidbuddy give
		// "main.3.com.zenlafen.androidbuddy.obb".
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * Whether the file is in the app's OBB folder.
	 */
	public static boolean doesFileExistAtPath(Context c, String fileName) {
		// The name is resolved against getObbDir(); DownloaderService passes the first
		// space-separated part of each recorded entry.
		return new File(c.getObbDir(), fileName).exists();
	}
}
