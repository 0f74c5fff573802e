package com.quavevex.obbdownloader.DownloaderLibrarySrc;

/**
 * Progress of the download, in bytes, milliseconds and bytes per millisecond.
 */
public class DownloadProgressInfo 
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
