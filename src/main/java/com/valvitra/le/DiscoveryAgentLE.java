/*
 * Turns Android LE scan results into RobotLE objects and feeds them to the base agent. Each result
 * whose device name the radio descriptor accepts maps to one RobotLE per device address. The
 * robot's RSSI is updated, and the in-range list is re-sorted by signal quality and published to
 * discovery listeners. After each such result the connect strategy, when set, may pick a robot;
 * the pick goes through the base agent's connect and its cap on connected robots.
 */
package com.valvitra.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;
import com.valvitra.le.connectstrategy.ConnectStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds LE robots with Android's LE scanner: each advertising device whose name the radio
 * descriptor accepts is one RobotLE. The connect strategy, if set, picks the robot to connect.
 */
public class DiscoveryAgentLE extends DiscoveryAgent {
    /**
     * Keeps one RobotLE per address across scans, so listeners and the connected set see the same
     * object each time a device advertises.
     */
    private final Map<String, RobotLE> robots = new HashMap<>();
    private final List<RobotLE> robotsInRange = new ArrayList<>();
    private RadioDescriptor radioDescriptor = new RobotRadioDescriptor();
    private ConnectStrategy connectStrategy;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }
    };

    public void setRadioDescriptor(RadioDescriptor radioDescriptor) {
        this.radioDescriptor = radioDescriptor;
    }

    public void setConnectStrategy(ConnectStrategy connectStrategy) {
        this.connectStrategy = connectStrategy;
    }

    public ConnectStrategy getConnectStrategy() {
        return connectStrategy;
    }

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        // A new scan resets only the in-range list; known robots keep their objects and their last
        // RSSI.
        robotsInRange.clear();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    @Override
    public void stopDiscovery() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        if (name == null || !radioDescriptor.matchesName(name)) {
            return;
        }
        RobotLE robot = robots.get(device.getAddress());
        if (robot == null) {
            robot = new RobotLE(this, device, name, context);
            robots.put(device.getAddress(), robot);
        }
        robot.setRssi(result.getRssi());
        if (!robotsInRange.contains(robot)) {
            robotsInRange.add(robot);
        }
        // Sorted strongest first, so RSSI -60 (quality 80) comes before -70 (quality 60); the
        // proximity strategies rely on this by taking element 0.
        Collections.sort(robotsInRange, (a, b) -> Float.compare(b.getSignalQuality(), a.getSignalQuality()));
        handleRobotsAvailable(new ArrayList<Robot>(robotsInRange));
        // Asked after every accepted result, so a strategy can pick a robot as soon as it
        // qualifies; repeated picks stop at the base agent's contains check.
        RobotLE robotToConnect = connectStrategy == null ? null : connectStrategy.getRobotToConnect(robotsInRange);
        if (robotToConnect != null) {
            connect(robotToConnect);
        }
    }
}
