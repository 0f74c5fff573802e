/*
 * Drives a robot over a GATT connection through its connection states. connect reports Connecting
 * and opens GATT; on connection the callback stores the gatt, reports Connected and discovers
 * services. It then looks up the command, radio and response characteristics and enables
 * notifications on responses. The finished descriptor write triggers the serial number request,
 * whose answer makes the base class report Online and call online. online writes 1 to the radio
 * characteristic, and a successful write there is passed to the radio ack listeners.
 */
package com.valvitra.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A robot on a GATT connection. Its service takes command packets written to COMMANDS and notifies
 * its packets on RESPONSES; once it is online, its radio's acknowledgement of a write to RADIO is
 * the radio ack.
 */
public class RobotLE extends Robot {
    public static final UUID SERVICE = UUID.fromString("aedac268-3be4-48ec-a40a-0c724909f404");
    public static final UUID COMMANDS = UUID.fromString("aedac269-3be4-48ec-a40a-0c724909f404");
    public static final UUID RESPONSES = UUID.fromString("aedac26a-3be4-48ec-a40a-0c724909f404");
    public static final UUID RADIO = UUID.fromString("aedac26b-3be4-48ec-a40a-0c724909f404");
    /** Bluetooth's client characteristic configuration descriptor. */
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Context context;
    private final Set<RobotLeRadioAckDelegate> radioAckListeners = new CopyOnWriteArraySet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commands;
    private BluetoothGattCharacteristic radio;
    private int rssi;
    private boolean maintainBackgroundConnection;

    RobotLE(DiscoveryAgentLE agent, BluetoothDevice device, String name, Context context) {
        super(agent, device.getAddress(), name);
        this.device = device;
        this.context = context;
    }

    /** From 0 to 100, from the RSSI of the robot's last advertisement. */
    public float getSignalQuality() {
        // Maps RSSI linearly and clamps the result: -100 dBm or below gives 0, -50 or above gives
        // 100, and -75 gives 50.
        return Math.max(0, Math.min(100, 2f * (rssi + 100)));
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void addRadioAckListener(RobotLeRadioAckDelegate listener) {
        radioAckListeners.add(listener);
    }

    /** Keeps the robot connected if it comes online while the app is in the background. */
    public void setMaintainBackgroundConnection(boolean maintainBackgroundConnection) {
        this.maintainBackgroundConnection = maintainBackgroundConnection;
    }

    private boolean getMaintainBackgroundConnection() {
        return maintainBackgroundConnection;
    }

    @Override
    protected void connect() {
        // Reported before connectGatt so that a disconnect arriving before any connection can be
        // told apart as FailedConnect.
        changeState(RobotChangedStateNotificationType.Connecting);
        // With autoConnect false, Android makes a direct connection attempt instead of waiting for
        // the device to appear.
        device.connectGatt(context, false, callback);
    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    protected void write(byte[] packet) {
        write(commands, packet);
    }

    @Override
    protected void online() {
        write(radio, new byte[] {1});
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Null until services are discovered, and commands is set back to null on disconnect, so
        // writes made in those windows are dropped with a warning.
        if (characteristic == null) {
            DLog.w("Not sent, " + getName() + " is not connected");
            return;
        }
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored here because write and disconnect need it; before this point disconnect
                // does nothing.
                RobotLE.this.gatt = gatt;
                changeState(RobotChangedStateNotificationType.Connected);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases this GATT client; a later connect call opens a fresh one.
                gatt.close();
                RobotLE.this.gatt = null;
                commands = null;
                // A drop while the state is still Connecting, before STATE_CONNECTED ever came,
                // counts as FailedConnect; either outcome makes the base agent free the robot's
                // slot.
                changeState(state == RobotChangedStateNotificationType.Connecting
                        ? RobotChangedStateNotificationType.FailedConnect : RobotChangedStateNotificationType.Disconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            commands = service.getCharacteristic(COMMANDS);
            radio = service.getCharacteristic(RADIO);
            BluetoothGattCharacteristic responses = service.getCharacteristic(RESPONSES);
            // Notification must be enabled both locally and in the robot's client configuration
            // descriptor before onCharacteristicChanged receives packets.
            gatt.setCharacteristicNotification(responses, true);
            BluetoothGattDescriptor configuration = responses.getDescriptor(CLIENT_CONFIGURATION);
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configuration);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent only after the descriptor write completes, so the robot's answer arrives on a
            // characteristic that already notifies.
            requestSerialNumber();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes to RADIO count as acks; completed command writes also land
            // here and are ignored.
            if (characteristic.getUuid().equals(RADIO) && status == BluetoothGatt.GATT_SUCCESS) {
                for (RobotLeRadioAckDelegate listener : radioAckListeners) {
                    listener.handleACK(RobotLE.this);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification's bytes go whole to the session, which splits them into packets or
            // treats them as a string response.
            received(characteristic.getValue());
        }
    };
}
