/*
 * Registers an ACTION_FOUND receiver on the first startDiscovery. For each found device whose
 * class is TOY_ROBOT, it reports one RobotClassic through handleRobotsAvailable. stopDiscovery
 * cancels discovery and removes the receiver.
 */
package com.valvitra.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds classic Bluetooth robots with the adapter's discovery: each device found whose class is a
 * toy robot is one RobotClassic.
 */
public class DiscoveryAgentClassic extends DiscoveryAgent {
    /**
     * Keyed by Bluetooth address, so a device found again gets the same RobotClassic, with its
     * state, rather than a new one.
     */
    private final Map<String, RobotClassic> robots = new HashMap<>();
    /**
     * Keeps the receiver from being registered twice, and stops stopDiscovery from unregistering a
     * receiver that was never registered.
     */
    private boolean receiving;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            // Devices that carry no class extra, or any other class, are ignored.
            if (deviceClass != null && deviceClass.getDeviceClass() == BluetoothClass.Device.TOY_ROBOT) {
                RobotClassic robot = robots.get(device.getAddress());
                if (robot == null) {
                    robot = new RobotClassic(DiscoveryAgentClassic.this, device);
                    robots.put(device.getAddress(), robot);
                }
                // Reported on each ACTION_FOUND, including repeat sightings of a robot already
                // known.
                handleRobotsAvailable(Collections.<Robot>singletonList(robot));
            }
        }
    };

    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
        if (!receiving) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiving = true;
        }
        // Called even when already receiving, so each call asks the adapter for a new discovery.
        adapter.startDiscovery();
    }

    @Override
    public void stopDiscovery() {
        if (receiving) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            context.unregisterReceiver(receiver);
            receiving = false;
        }
    }
}
