package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.os.Messenger;

/**
 * Interface to communicate with the downloader service.
 */
public interface IDownloaderService 
{
     /**
      * Bit flag for setDownloadFlags; combine flags with bitwise OR. Here 1 << 0 equals 1.
      */
     final public int FLAGS_DOWNLOAD_OVER_CELLULAR = 1 << 0;
     
     public void onClientUpdated(Messenger clientMessenger);
     public void requestContinueDownload();
     public void requestPauseDownload();
     public void setDownloadFlags(int flags);
     
     /**
      * Requests the download status
      */
     public void requestDownloadStatus();
     
     /**
      * Requests that the download be aborted.
      */
     public void requestAbortDownload();
 
}
