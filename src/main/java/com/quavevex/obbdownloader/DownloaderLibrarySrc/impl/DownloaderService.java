package com.quavevex.obbdownloader.DownloaderLibrarySrc.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloadProgressInfo;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderClientMarshaller;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.DownloaderServiceMarshaller;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.Helpers;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IDownloaderClient;
import com.quavevex.obbdownloader.DownloaderLibrarySrc.IDownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the expansion files: checks the app's licence to learn which files to fetch, fetches
 * them into the OBB folder on its own thread and reports state and progress to its client.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	// Wait after a network failure before the alarm restarts the download.
	private static final long RETRY_DELAY = 60 * 1000;
	// Record of the files a licence answer named ("name size url"), the version code it was for and
	// the download flags.
	private static final String RECORD = "obb_downloads";

	private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
	private PendingIntent mPendingIntent;
	private volatile IDownloaderClient mClient;
	private volatile int mState = IDownloaderClient.STATE_IDLE;
	// 0 while running, else the state that a pause or abort request stops the download in.
	private volatile int mStop;
	private Thread mThread;
	private long mTotal, mProgress, mTimeRemaining;
	private float mSpeed;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/**
	 * LVL_CHECK_REQUIRED when no licence answer named the files of the installed version,
	 * NO_DOWNLOAD_REQUIRED when the files it named are all in the OBB folder, else DOWNLOAD_REQUIRED.
	 */
	public static int downloadRequired(Context c) throws NameNotFoundException {
		SharedPreferences record = c.getSharedPreferences(RECORD, MODE_PRIVATE);
		if (record.getInt("version", -1) != versionCode(c))
			return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
		for (String file : record.getStringSet("files", new HashSet<String>()))
			if (!Helpers.doesFileExistAtPath(c, file.split(" ")[0]))
				return DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
		return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
	}

	private static int versionCode(Context c) throws NameNotFoundException {
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		start(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		start(intent);
		return START_NOT_STICKY;
	}

	/**
	 * Keeps the pending intent for the alarm, then checks the licence or resumes the named files.
	 */
	private void start(Intent intent) {
		mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		resume();
	}

	private void resume() {
		try {
			if (downloadRequired(this) == DownloaderClientMarshaller.LVL_CHECK_REQUIRED)
				checkLicence();
			else
				startDownloads();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks Google Play's licensing server, with the public key and salt, which expansion files to
	 * fetch; only a licensed answer names them (their URL, name and size) for download().
	 */
	private void checkLicence() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		new LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void dontAllow() {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
	}

	/**
	 * Fetches a file that a licence answer names into the OBB folder, with the files named before
	 * for the installed version.
	 */
	void download(String url, String fileName, long size) throws NameNotFoundException {
		SharedPreferences record = getSharedPreferences(RECORD, MODE_PRIVATE);
		Set<String> files = new HashSet<String>();
		if (record.getInt("version", -1) == versionCode(this))
			files.addAll(record.getStringSet("files", files));
		files.add(fileName + " " + size + " " + url);
		record.edit().putInt("version", versionCode(this)).putStringSet("files", files).commit();
		startDownloads();
	}

	/**
	 * Runs the download on a new thread, once the previous one has stopped.
	 */
	private synchronized void startDownloads() {
		final Thread previous = mThread;
		mStop = 0;
		mThread = new Thread() {
			@Override
			public void run() {
				try {
					if (previous != null)
						previous.join();
					downloadFiles();
				} catch (InterruptedException e) {
				}
			}
		};
		mThread.start();
	}

	private void downloadFiles() {
		SharedPreferences record = getSharedPreferences(RECORD, MODE_PRIVATE);
		if (((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).isActiveNetworkMetered()
				&& (record.getInt("flags", 0) & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
			setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
			return;
		}
		Set<String> files = record.getStringSet("files", new HashSet<String>());
		mTotal = mProgress = 0;
		for (String file : files) {
			long size = Long.parseLong(file.split(" ")[1]);
			mTotal += size;
			if (Helpers.doesFileExistAtPath(this, file.split(" ")[0]))
				mProgress += size;
		}
		try {
			for (String file : files) {
				String[] f = file.split(" ");
				if (!Helpers.doesFileExistAtPath(this, f[0]) && !fetch(f[2], f[0], Long.parseLong(f[1])))
					return;
			}
			setState(IDownloaderClient.STATE_COMPLETED);
		} catch (IOException e) {
			Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName()).putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY,
					PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
			setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
		}
	}

	/**
	 * Fetches one file into the OBB folder, going on from a partial one; false when it stopped on a
	 * request or came with the wrong size.
	 */
	private boolean fetch(String url, String fileName, long size) throws IOException {
		File part = new File(getObbDir(), fileName + ".part");
		long done = part.length(), base = mProgress, start = SystemClock.uptimeMillis(), reported = 0;
		int stop;
		setState(IDownloaderClient.STATE_CONNECTING);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Range", "bytes=" + done + "-");
		if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
			done = 0;
		long from = done;
		setState(IDownloaderClient.STATE_DOWNLOADING);
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, done > 0)) {
			byte[] buffer = new byte[8192];
			for (int n; (stop = mStop) == 0 && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				done += n;
				mProgress = base + done;
				long now = SystemClock.uptimeMillis();
				if (now >= reported || done == size) {
					reported = now + 1000;
					mSpeed = (float) (done - from) / Math.max(1, now - start);
					mTimeRemaining = (long) ((mTotal - mProgress) / mSpeed);
					reportProgress();
				}
			}
		}
		if (stop != 0) {
			if (stop == IDownloaderClient.STATE_FAILED_CANCELED)
				part.delete();
			setState(stop);
			return false;
		}
		if (done != size || !part.renameTo(new File(getObbDir(), fileName))) {
			part.delete();
			setState(IDownloaderClient.STATE_FAILED);
			return false;
		}
		return true;
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null)
			mClient.onDownloadStateChanged(state);
	}

	private void reportProgress() {
		if (mClient != null)
			mClient.onDownloadProgress(new DownloadProgressInfo(mTotal, mProgress, mTimeRemaining, mSpeed));
	}

	/**
	 * Keeps the client and sends it the current state.
	 */
	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		setState(mState);
	}

	@Override
	public void requestDownloadStatus() {
		setState(mState);
		reportProgress();
	}

	@Override
	public void requestPauseDownload() {
		mStop = IDownloaderClient.STATE_PAUSED_BY_REQUEST;
	}

	/**
	 * Goes on after a pause request as a start would.
	 */
	@Override
	public void requestContinueDownload() {
		if (mStop == IDownloaderClient.STATE_PAUSED_BY_REQUEST)
			resume();
	}

	@Override
	public void requestAbortDownload() {
		mStop = IDownloaderClient.STATE_FAILED_CANCELED;
	}

	/**
	 * Keeps the flags; FLAGS_DOWNLOAD_OVER_CELLULAR lets the download run on a metered network, and
	 * a download waiting for it goes on.
	 */
	@Override
	public void setDownloadFlags(int flags) {
		getSharedPreferences(RECORD, MODE_PRIVATE).edit().putInt("flags", flags).commit();
		if (mState == IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION)
			startDownloads();
	}
}
