/*
 * Registers the device with Google Cloud Messaging on a background thread and hands the
 * registration id to Unity as a named message; registration errors are only logged.
 */
package com.zenlafen.nativeessentials;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenlafen.androidbuddy.AndroidBuddyActivity;
import com.zenlafen.androidbuddy.UnityInterface;

import java.io.IOException;

public class BroadcastRegistrar {
    private final static String TAG = BroadcastRegistrar.class.getSimpleName();

    public static void registerWithGcmInBackground(final String senderId)
    {
        (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The client is created lazily and kept in the shared static field, so later
                    // registrations reuse it.
                    if(gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(AndroidBuddyActivity.activity);
                    }
                    String regId = gcm.register(senderId);
                    // Reached only when register returns without throwing, so Unity gets no
                    // callback on failure.
                    UnityInterface.sendUnityMessage("GCMRegistrationCallback", regId);
                } catch (IOException ioe) {
                    Log.w(TAG, "There was an error registering with GCM: " + ioe.getMessage());
                }

                return "";
            }
        }).execute(null, null, null);
    }

    private static GoogleCloudMessaging gcm;
}
