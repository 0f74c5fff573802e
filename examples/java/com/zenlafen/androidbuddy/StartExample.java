package com.zenlafen.androidbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.quavevex.storepagelauncher.StorePageLauncher;
import com.unity3d.player.UnityPlayer;
import com.valvitra.vision.SpheroCamera;
import com.zenlafen.nativeessentials.BroadcastRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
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
        camera();
    }

    private void pushRegistration() throws InterruptedException {
        int before = UnityPlayer.messages.size();
        BroadcastRegistrar.registerWithGcmInBackground("493817220615");
        for (int i = 0; i < 200 && UnityPlayer.messages.size() == before; i++) {
            Thread.sleep(10);
        }
    }

    private void camera() {
        // The host's part: a back camera that offers 1280x720.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        shadowOf(device.getParameters()).addSupportedPreviewSize(1280, 720);
        device.release();

        SpheroCamera camera = new SpheroCamera(UnityPlayer.currentActivity, 1L);
        camera.initializeCamera();
        camera.initializeRenderer();
        for (int i = 0; i < 3; i++) {
            camera.onUpdateCameraFrame();
        }
    }
}
