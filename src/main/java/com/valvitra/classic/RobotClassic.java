/*
 * connect() returns at once, and the link runs on a thread of its own. That thread opens an RFCOMM
 * socket to the serial port service and reports Connected. It requests the serial number, then
 * passes each chunk read to received() until the stream ends or fails. It then closes the socket
 * and reports Disconnected. write() sends on the same socket and logs failures instead of throwing
 * them.
 */
package com.valvitra.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * A robot on an RFCOMM serial port socket, read on a thread of its own.
 */
public class RobotClassic extends Robot {
    /** Bluetooth's serial port service. */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    /**
     * volatile because the reader thread assigns it while write() and disconnect() read it from
     * other threads.
     */
    private volatile BluetoothSocket socket;

    RobotClassic(DiscoveryAgentClassic agent, BluetoothDevice device) {
        super(agent, device.getAddress(), device.getName());
        this.device = device;
    }

    @Override
    protected void connect() {
        changeState(RobotChangedStateNotificationType.Connecting);
        new Thread(this::run, "RobotClassic " + getIdentifier()).start();
    }

    private void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException e) {
            DLog.w("Cannot connect " + getName() + ": " + e.getMessage());
            // After a failed connect the thread ends here, so Disconnected is not reported for
            // that attempt.
            changeState(RobotChangedStateNotificationType.FailedConnect);
            return;
        }
        changeState(RobotChangedStateNotificationType.Connected);
        // Requested only after the socket has connected, and before reading begins.
        requestSerialNumber();
        byte[] buffer = new byte[1024];
        try {
            // A read that returns 0 or -1 ends the loop; each chunk is copied because the buffer
            // is reused by the next read.
            for (int length; (length = socket.getInputStream().read(buffer)) > 0; ) {
                received(Arrays.copyOf(buffer, length));
            }
        } catch (IOException e) {
            DLog.w("Link to " + getName() + " dropped: " + e.getMessage());
        }
        disconnect();
        changeState(RobotChangedStateNotificationType.Disconnected);
    }

    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            DLog.w("Cannot close " + getName() + ": " + e.getMessage());
        }
    }

    /**
     * An IOException is only logged, so the caller is not told that the packet was not sent.
     */
    @Override
    protected void write(byte[] packet) {
        try {
            socket.getOutputStream().write(packet);
        } catch (IOException e) {
            DLog.w("Not sent to " + getName() + ": " + e.getMessage());
        }
    }
}
