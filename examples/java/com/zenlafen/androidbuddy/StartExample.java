package com.zenlafen.androidbuddy;

import android.content.Intent;

import com.quavevex.storepagelauncher.StorePageLauncher;
import com.unity3d.player.UnityPlayer;
import com.zenlafen.nativeessentials.BroadcastRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part. It launches the app's main activity, then calls each plug-in's
 * entry as the game would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AndroidBuddyActivity activity = Robolectric.buildActivity(AndroidBuddyActivity.class).setup().get();

        pushRegistration();
        Intent storePage = StorePageLauncher.launchStorePageURL(activity.getPackageName());
        System.out.println("Store page: " + storePage.getAction() + " " + storePage.getDataString());
    }

    private void pushRegistration() throws InterruptedException {
        int before = UnityPlayer.messages.size();
        BroadcastRegistrar.registerWithGcmInBackground("493817220615");
        for (int i = 0; i < 200 && UnityPlayer.messages.size() == before; i++) {
            Thread.sleep(10);
        }
    }
}
