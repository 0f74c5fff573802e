/*
 * Tests UnityBridge against robots simulated by StandInRobot. Each message sent to the game is
 * recorded in UnityPlayer.messages as game object, method and payload. Before each test, messages
 * are cleared, a fresh activity is launched and the bridge singleton is reset by reflection, so
 * each test gets a new bridge. Helpers read the recorded messages: sent filters them by method,
 * states keeps the last field of each notification, and discover and await drive and wait for
 * discovery and connection.
 */
package com.valvitra.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.valvitra.classic.RobotClassic;
import com.valvitra.standin.StandInRobot;
import com.zenlafen.androidbuddy.AndroidBuddyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private ActivityController<AndroidBuddyActivity> app;
    private UnityBridge bridge;

    @Before
    public void launch() throws Exception {
        UnityPlayer.messages.clear();
        app = Robolectric.buildActivity(AndroidBuddyActivity.class).setup();
        // The bridge keeps the first activity; each test has its own app.
        Field instance = UnityBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Bluetooth must be on for startDiscovery to succeed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bridge = UnityBridge.sharedBridge();
    }

    private static List<String> sent(String method) {
        List<String> sent = new ArrayList<>();
        // The list is locked while it is read, because classic-robot messages can be added from
        // other threads while a test polls.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    sent.add(message[2]);
                }
            }
        }
        return sent;
    }

    private static String states() {
        // For example, a notification "id,10,2" contributes "2", and the states are joined with
        // spaces.
        return sent("deliverNotification").stream().map(m -> m.substring(m.lastIndexOf(',') + 1)).collect(Collectors.joining(" "));
    }

    /** Powers the robot up, starts discovery and returns the id that the game got. */
    private String discover(StandInRobot robot) {
        robot.powerUp();
        assertTrue(bridge.startDiscovery(2));
        List<String> found = sent("updateSignalStrength");
        // The first comma field of the latest signal-strength report is the id that the game would
        // use.
        return found.get(found.size() - 1).split(",")[0];
    }

    private static void await(String state) throws InterruptedException {
        // Waits up to about 3 seconds and asserts nothing. The caller's later assertion catches a
        // timeout.
        for (int i = 0; i < 300 && !states().endsWith(state); i++) {
            Thread.sleep(10);
        }
    }

    /** The classic robot comes in range of the running discovery and connects; returns its id. */
    private String connectClassic() throws Exception {
        // Powers up a classic robot and waits for the state list to end in 2. It then returns the
        // id field of the first notification.
        new StandInRobot("Robot-C1", -50).powerUpClassic();
        await("2");
        return sent("deliverNotification").get(0).split(",")[0];
    }

    private List<String> rediscover() {
        bridge.stopDiscovery(2);
        bridge.startDiscovery(2);
        // The filter runs over every notification so far, not just this round's, so the counts are
        // cumulative.
        return sent("deliverNotification").stream().filter(m -> m.endsWith(",10,2")).collect(Collectors.toList());
    }

    @Test
    public void discoveryReportsTheRobotsThatTheDescriptorAccepts() {
        new StandInRobot("2B-0001", -70).powerUp();
        new StandInRobot("1C-0001", -60).powerUp();
        new StandInRobot("SK-0001", -50).powerUp();
        // Runs one discovery per descriptor, and each run must succeed.
        for (int descriptor : new int[] {1, 3, 4}) {
            bridge.stopDiscovery(2);
            bridge.setRadioDescriptor((byte) descriptor);
            assertTrue(bridge.startDiscovery(2));
        }
        bridge.stopDiscovery(2);
        // This robot powers up after discovery has stopped, so it must add no report.
        new StandInRobot("SK-0002", -40).powerUp();
        assertEquals(asList(",10,60", ",40,80", ",50,100"),
                sent("updateSignalStrength").stream().map(m -> m.substring(17)).collect(Collectors.toList()));
        // Discovery fails for the argument 7 and when Bluetooth is off.
        assertFalse(bridge.startDiscovery(7));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(bridge.startDiscovery(2));
    }

    @Test
    public void theConnectStrategyDecidesWhichRobotTheAgentConnects() {
        new StandInRobot("2B-0002", -75).powerUp();
        bridge.setConnectStrategy((byte) 0);
        // Strategy 0 is used while discovering the stronger robot, at -65 beside one at -75.
        String near = discover(new StandInRobot("2B-0003", -65));
        bridge.setConnectStrategy((byte) 1);
        bridge.setProximitySignalStrengthThreshold(80);
        // At threshold 80 no message ends in ",10,2". At threshold 60 exactly one does, for the
        // nearer robot.
        assertEquals(0, rediscover().size());
        bridge.setProximitySignalStrengthThreshold(60);
        assertEquals(asList(near + ",10,2"), rediscover());
        bridge.setConnectStrategy((byte) 3);
        bridge.setRobotNameToConnect("2B-0002");
        List<String> online = rediscover();
        assertEquals(2, online.size());
        // With strategy 3 and a name set, the second ",10,2" message is for a robot other than the
        // near one.
        assertFalse(online.get(1).startsWith(near));
    }

    @Test
    public void strategyTwoConnectsTheCloseRobotOnlyWhileItIsAloneInRange() {
        bridge.setConnectStrategy((byte) 2);
        discover(new StandInRobot("2B-0009", -60));
        new StandInRobot("2B-000A", -50).powerUp();
        // The whole sequence is compared, so any extra notification after the second robot comes
        // in range fails the test.
        assertEquals("0 1 2 -84", states());
    }

    @Test
    public void aRobotConnectsByIdUnlessTheAppIsInTheBackgroundOrTheMaximumIsReached() {
        String id = discover(new StandInRobot("2B-0004", -50));
        bridge.connectRobot(id);
        bridge.disconnectRobot(id);
        // Connecting while the activity is stopped, and again after setMaxConnectedRobots, each
        // has to match the full expected sequence below.
        app.pause().stop();
        rediscover();
        bridge.connectRobot(id);
        app.start().resume();
        bridge.setMaxConnectedRobots(2, 0);
        rediscover();
        bridge.connectRobot(id);
        assertEquals("0 1 2 -84 4 0 1 4", states());
    }

    @Test
    public void commandsReachTheRobotAndItsAnswersReachTheGame() {
        String id = discover(new StandInRobot("2B-0005", -50));
        bridge.connectRobot(id);
        bridge.sendCommand(id, 1, (byte) 2, (byte) 5, new byte[] {1, 2});
        bridge.sendCommand(id, 2, (byte) 2, (byte) 6, new byte[] {3});
        // An id with no connected robot must produce no message.
        bridge.sendCommand("00:00:00:00:00:01", 1, (byte) 2, (byte) 5, new byte[0]);
        // Payload bytes appear as two-digit hex, so {1, 2} becomes "0102". The first command shows
        // up only as a response and the second only as an async message.
        assertEquals(asList(id + ",0,2,5,0102"), sent("deliverResponse"));
        assertEquals(asList(id + ",2,6,03"), sent("deliverAsyncMessage"));
    }

    @Test
    public void theRobotGivesItsSerialNumberAndSleeps() {
        StandInRobot robot = new StandInRobot("2B-0006", -50);
        String id = discover(robot);
        bridge.connectRobot(id);
        assertEquals(robot.serialNumber, bridge.getSerialNumber(id));
        // An unknown id gives an empty serial number.
        assertEquals("", bridge.getSerialNumber("00:00:00:00:00:01"));
        bridge.sleep(id, (byte) 0);
        // Asleep, it is gone from the bridge: a second sleep or a disconnect is ignored.
        bridge.sleep(id, (byte) 0);
        bridge.disconnectRobot(id);
        assertEquals("0 1 2 -84 4", states());
    }

    @Test
    public void theGameLearnsTheBluetoothAndLocationStateAndGoesFullscreen() {
        bridge.requestBluetoothState();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_OFF);
        bridge.requestBluetoothState();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.requestBluetoothState();
        // One message per request, in order: enabled, turning off, then disabled.
        assertEquals(asList("5", "1", "4"), sent("deliverBluetoothState"));

        LocationManager location = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Location counts as enabled when either the GPS or the network provider is on.
        assertEquals(0, bridge.requestIsLocationServicesEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(1, bridge.requestIsLocationServicesEnabled());

        UnityBridge.setFullscreenView(app.get());
        // The flags are checked only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, app.get().findViewById(android.R.id.content).getSystemUiVisibility());
    }

    @Test
    public void discoveryFindsAClassicRobotAndConnectsItAtOnce() throws Exception {
        assertTrue(bridge.startDiscovery(0));
        new StandInRobot("2B-0008", -50).powerUp();
        // Discovery with argument 0 reports the BLE robot once before the classic robot arrives.
        assertEquals(1, sent("updateSignalStrength").size());
        connectClassic();
        assertEquals("0 1 2", states());
    }

    @Test
    public void aClassicRobotAnswersCommandsAndDisconnects() throws Exception {
        bridge.startDiscovery(1);
        String id = connectClassic();
        bridge.sendCommand(id, 1, (byte) 2, (byte) 5, new byte[] {7});
        // The classic robot answers on another thread, so this polls for up to about 3 seconds.
        for (int i = 0; i < 300 && sent("deliverResponse").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(asList(id + ",0,2,5,07"), sent("deliverResponse"));
        bridge.disconnectRobot(id);
        await("4");
        assertEquals("0 1 2 4", states());
    }

    @Test
    public void aClassicRobotWhoseSocketCannotConnectFailsToConnect() throws Exception {
        bridge.startDiscovery(1);
        // Robolectric gives every device the same socket; closed, it cannot connect.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:00:00:00:00:01")
                .createRfcommSocketToServiceRecord(RobotClassic.SERIAL_PORT).close();
        new StandInRobot("Robot-C2", -50).powerUpClassic();
        await("5");
        // The state list shows no 2 before the 5.
        assertEquals("0 5", states());
    }
}
