/*
 * Launches AndroidBuddyActivity under Robolectric, then runs the plug-in entries in a fixed order:
 * push registration, the store page intent, the camera, the expansion files and the robots. Each
 * helper first sets up the host or system side through Robolectric shadows, then calls the
 * plug-ins as the game would. Results come back as printed values or as entries in
 * UnityPlayer.messages. The robot steps read a robot's identifier from the third field of the
 * latest entry, so they depend on that list's order.
 */
package com.zenlafen.androidbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;

import com.quavevex.obbdownloader.OBBInitializer;
import com.quavevex.obbdownloader.ObbDownloaderService;
import com.quavevex.storepagelauncher.StorePageLauncher;
import com.unity3d.player.UnityPlayer;
import com.valvitra.standin.StandInRobot;
import com.valvitra.unity.UnityBridge;
import com.valvitra.vision.SpheroCamera;
import com.zenlafen.nativeessentials.BroadcastRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does Unity's part. It launches the app's main activity, then calls each plug-in's
 * entry as the game would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so the plug-ins' logging shows beside
        // the printed results.
        ShadowLog.stream = System.out;
        // setup() takes the activity through its creation and resume before any plug-in is called.
        AndroidBuddyActivity activity = Robolectric.buildActivity(AndroidBuddyActivity.class).setup().get();

        pushRegistration();
        Intent storePage = StorePageLauncher.launchStorePageURL(activity.getPackageName());
        System.out.println("Store page: " + storePage.getAction() + " " + storePage.getDataString());
        camera();
        expansionFiles(activity);
        robots();
    }

    private void pushRegistration() throws InterruptedException {
        // The size is taken first so that the wait below ends on any new message, whatever its
        // content.
        int before = UnityPlayer.messages.size();
        BroadcastRegistrar.registerWithGcmInBackground("493817220615");
        // Waits at most 200 × 10 ms, about 2 s, for the background registration to post; it
        // carries on even if nothing arrives.
        for (int i = 0; i < 200 && UnityPlayer.messages.size() == before; i++) {
            Thread.sleep(10);
        }
    }

    private void camera() {
        // The host's part: a back camera that offers 1280x720.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The camera info must be registered at index 0 before Camera.open(0) can open that
        // camera.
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
        // The game's activity ends: the camera, its texture and the renderer are released.
        camera.freeCamera();
    }

    private void expansionFiles(AndroidBuddyActivity activity) {
        // The system's part: shared storage for the OBB folder, binds answered with the service's
        // binder, and the started service run.
        ShadowEnvironment.addExternalDir("sdcard");
        ObbDownloaderService.setMainVersionCode(1);
        System.out.println("Expansion files delivered: " + ObbDownloaderService.expansionFilesDelivered(activity));
        ServiceController<ObbDownloaderService> service = Robolectric.buildService(ObbDownloaderService.class);
        // Binds to the downloader component are answered with the binder from this same service's
        // onBind, so a bind from OBBInitializer reaches the instance built here.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ObbDownloaderService.class), service.get().onBind(null));
        int result = new OBBInitializer().StartOBBDownloaderService(activity, AndroidBuddyActivity.class.getName());
        System.out.println("StartOBBDownloaderService: " + result);
        // Takes the intent that StartOBBDownloaderService started and runs create, then
        // startCommand with flags 0 and start id 1, on the instance that answers the binds.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Runs the messages posted to the main looper, such as those carried between client and
        // service by Messengers.
        ShadowLooper.idleMainLooper();
    }

    private void robots() throws Exception {
        // The host's part: Bluetooth on, a stand-in robot powered up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInRobot("2B-7F3A", -55).powerUp();
        UnityBridge bridge = UnityBridge.sharedBridge();
        bridge.setRadioDescriptor((byte) 1);
        System.out.println("startDiscovery(2): " + bridge.startDiscovery(2));
        // The identifier is the first comma-separated value of the third field of the most recent
        // UnityPlayer message, so no other message may be added between startDiscovery(2) and this
        // line.
        String id = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2].split(",")[0];
        bridge.connectRobot(id);
        bridge.sendCommand(id, 1, (byte) 2, (byte) 5, new byte[] {0x12, 0x34});
        System.out.println("getSerialNumber: " + bridge.getSerialNumber(id));
        bridge.sleep(id, (byte) 0);
        bridge.requestBluetoothState();
        System.out.println("requestIsLocationServicesEnabled: " + bridge.requestIsLocationServicesEnabled());

        // A classic stand-in robot comes in range of the running discovery; the bridge connects it.
        System.out.println("startDiscovery(1): " + bridge.startDiscovery(1));
        // Powered up only after startDiscovery(1), so it is found while discovery is already
        // running.
        new StandInRobot("Robot-C", -60).powerUpClassic();
        String classic = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2].split(",")[0];
        // RobotClassic connects and reads on its own thread, so these pauses give it time to
        // connect, send and close before the next step.
        Thread.sleep(500);
        bridge.sendCommand(classic, 1, (byte) 2, (byte) 5, new byte[] {0x56});
        Thread.sleep(500);
        bridge.disconnectRobot(classic);
        Thread.sleep(500);
    }
}
