package com.zenlafen.androidbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.quavevex.storepagelauncher.StorePageLauncher;
import com.unity3d.player.UnityPlayer;
import com.valvitra.standin.StandInRobot;
import com.valvitra.unity.UnityBridge;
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
        robots();
    }

    private void pushRegistration() throws InterruptedException {
        int before = UnityPlayer.messages.size();
        BroadcastRegistrar.registerWithGcmInBackground("493817220615");
        for (int i = 0; i < 200 && UnityPlayer.messages.size() == before; i++) {
            Thread.sleep(10);
        }
    }

    private void robots() throws Exception {
        // The host's part: Bluetooth on, a stand-in robot powered up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInRobot("2B-7F3A", -55).powerUp();
        UnityBridge bridge = UnityBridge.sharedBridge();
        bridge.setRadioDescriptor((byte) 1);
        System.out.println("startDiscovery(2): " + bridge.startDiscovery(2));
        String id = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2].split(",")[0];
        bridge.connectRobot(id);
        bridge.sendCommand(id, 1, (byte) 2, (byte) 5, new byte[] {0x12, 0x34});
        System.out.println("getSerialNumber: " + bridge.getSerialNumber(id));
        bridge.sleep(id, (byte) 0);
        bridge.requestBluetoothState();
        System.out.println("requestIsLocationServicesEnabled: " + bridge.requestIsLocationServicesEnabled());

        // A classic stand-in robot comes in range of the running discovery; the bridge connects it.
        System.out.println("startDiscovery(1): " + bridge.startDiscovery(1));
        new StandInRobot("Robot-C", -60).powerUpClassic();
        String classic = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2].split(",")[0];
        Thread.sleep(500);
        bridge.sendCommand(classic, 1, (byte) 2, (byte) 5, new byte[] {0x56});
        Thread.sleep(500);
        bridge.disconnectRobot(classic);
        Thread.sleep(500);
    }
}
