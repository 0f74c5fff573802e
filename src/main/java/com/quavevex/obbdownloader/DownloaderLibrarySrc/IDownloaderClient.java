package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.os.Messenger;

/**
 * Callbacks of a client of the downloader service, and the download states it reports.
 */
public interface IDownloaderClient 
{
	final public int STATE_IDLE = 1;
	final public int STATE_FETCHING_URL = 2;
	final public int STATE_CONNECTING = 3;
	final public int STATE_DOWNLOADING = 4;
	final public int STATE_COMPLETED = 5;
	final public int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
	final public int STATE_PAUSED_BY_REQUEST = 7;
	final public int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
	final public int STATE_FAILED_UNLICENSED = 15;
	final public int STATE_FAILED_CANCELED = 18;
	final public int STATE_FAILED = 19;

	/**
	 * Called once connected, with the Messenger of the service.
	 */
	public void onServiceConnected(Messenger m);
	public void onDownloadStateChanged(int newState);
	public void onDownloadProgress(DownloadProgressInfo progress);
}
