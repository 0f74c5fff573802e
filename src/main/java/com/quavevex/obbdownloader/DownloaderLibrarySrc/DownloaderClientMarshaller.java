package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quavevex.obbdownloader.DownloaderLibrarySrc.impl.DownloaderService;

/**
 * Starts the downloader service when needed, and carries the service's calls to its client as
 * messages.
 */
public class DownloaderClientMarshaller 
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	private static final int MSG_ONDOWNLOADPROGRESS = 11;

	/**
	 * Returns NO_DOWNLOAD_REQUIRED when the files of the installed version are downloaded; else it
	 * starts the service, which keeps the pending intent, and returns LVL_CHECK_REQUIRED (the
	 * licence has to name the files first) or DOWNLOAD_REQUIRED.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		int result = DownloaderService.downloadRequired(context);
		if (result != NO_DOWNLOAD_REQUIRED)
			context.startService(new Intent(context, serviceClass).putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
		return result;
	}

	/**
	 * The same, with the pending intent that the given intent (an alarm's) carries.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	/**
	 * The client as the service sees it: each call travels as a message to the client's Messenger.
	 */
	public static IDownloaderClient CreateProxy(final Messenger client) {
		return new IDownloaderClient() {
			@Override
			public void onServiceConnected(Messenger m) {
				// The client connects by itself, through its stub.
			}

			@Override
			public void onDownloadStateChanged(int newState) {
				send(client, Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			}

			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				Message m = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
				m.getData().putLongArray("progress", new long[] { progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining });
				m.getData().putFloat("speed", progress.mCurrentSpeed);
				send(client, m);
			}
		};
	}

	/**
	 * The client's side: connect binds to the service and hands the service's Messenger to
	 * onServiceConnected; messages to getMessenger reach the client on this thread's looper.
	 */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message m) {
				long[] p = m.getData().getLongArray("progress");
				if (m.what == MSG_ONDOWNLOADSTATE_CHANGED)
					client.onDownloadStateChanged(m.arg1);
				else if (m.what == MSG_ONDOWNLOADPROGRESS)
					client.onDownloadProgress(new DownloadProgressInfo(p[0], p[1], p[2], m.getData().getFloat("speed")));
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				c.unbindService(connection);
			}
		};
	}

	static void send(Messenger to, Message m) {
		try {
			to.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
