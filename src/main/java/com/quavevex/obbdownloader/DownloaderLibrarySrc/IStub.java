package com.quavevex.obbdownloader.DownloaderLibrarySrc;

import android.content.Context;
import android.os.Messenger;

/**
 * Used to connect and manage a IDownloaderService.
 */
public interface IStub 
{ 
	 /**
	  * Messenger the service sends client updates to. OBBInitializer hands it to onClientUpdated
	  * once connected.
	  */
	 Messenger getMessenger();
     
     /**
      * Connects to a Downloader service.
      * 
      * @param c
      *            Context of the current application.
      */
     public void connect(Context c);
 
     /**
      * Disconnects from a Downloader service to avoid leaking. It is recommended
      * to call this from onStop() method.
      * 
      * @param c
      *            Context of the current application.
      */
     public void disconnect(Context c);
 }
