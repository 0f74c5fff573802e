package com.valvitra.classic;

import android.bluetooth.BluetoothAdapter;

import com.valvitra.common.DiscoveryAgent;

/**
 * Finds classic Bluetooth robots (filled in by the classic robots issue).
 */
public class DiscoveryAgentClassic extends DiscoveryAgent {
    @Override
    protected void startDiscovery(BluetoothAdapter adapter) {
    }

    @Override
    public void stopDiscovery() {
    }
}
