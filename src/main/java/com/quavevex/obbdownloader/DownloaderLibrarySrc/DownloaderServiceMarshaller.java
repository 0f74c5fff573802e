package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Carries a client's calls to the downloader service as messages, and turns them back into calls.
 */
public class DownloaderServiceMarshaller 
{
	private static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
	private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
	private static final int MSG_REQUEST_DOWNLOAD_STATE = 5;
	private static final int MSG_REQUEST_CLIENT_UPDATE = 6;

	/**
	 * The service as the client sees it: each call travels as a message to the service's Messenger.
	 */
	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				m.replyTo = clientMessenger;
				DownloaderClientMarshaller.send(service, m);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0);
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, 0);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags);
			}

			@Override
			public void requestDownloadStatus() {
				send(MSG_REQUEST_DOWNLOAD_STATE, 0);
			}

			@Override
			public void requestAbortDownload() {
				send(MSG_REQUEST_ABORT_DOWNLOAD, 0);
			}

			private void send(int what, int arg) {
				DownloaderClientMarshaller.send(service, Message.obtain(null, what, arg, 0));
			}
		};
	}

	/**
	 * The service's side: the Messenger its onBind returns, whose messages become calls to the
	 * service on this thread's looper.
	 */
	public static Messenger CreateStub(final IDownloaderService service) {
		return new Messenger(new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
					case MSG_REQUEST_ABORT_DOWNLOAD: service.requestAbortDownload(); break;
					case MSG_REQUEST_PAUSE_DOWNLOAD: service.requestPauseDownload(); break;
					case MSG_SET_DOWNLOAD_FLAGS: service.setDownloadFlags(m.arg1); break;
					case MSG_REQUEST_CONTINUE_DOWNLOAD: service.requestContinueDownload(); break;
					case MSG_REQUEST_DOWNLOAD_STATE: service.requestDownloadStatus(); break;
					case MSG_REQUEST_CLIENT_UPDATE: service.onClientUpdated(m.replyTo); break;
				}
			}
		});
	}
}
