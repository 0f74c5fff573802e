/*
 * Stand-in for a robot (a device, not here). Under Robolectric it advertises on the LE scanner,
 * accepts the GATT connection with RobotLE's service and reads each command packet written to it;
 * as a classic robot, discovery finds it and it reads the packets on its RFCOMM socket.
 * It answers in the same format: a command that wants a response with a response of the command's
 * sequence number and data (its serial number for that request), any other with an async message
 * of the command's ids and data. Told to sleep, it drops the link.
 */
package com.valvitra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.valvitra.classic.RobotClassic;
import com.valvitra.common.Robot;
import com.valvitra.common.internal.session.V1Session;
import com.valvitra.le.RobotLE;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class StandInRobot {
    public final String serialNumber;
    private final String name;
    private final int rssi;
    private final BluetoothDevice device;

    /** @param rssi Its advertisements' signal strength in dBm. */
    public StandInRobot(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
        int id = name.hashCode();
        serialNumber = String.format("SN%08X", id);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("0A:%02X:%02X:%02X:%02X:00", id >> 24 & 0xFF, id >> 16 & 0xFF, id >> 8 & 0xFF, id & 0xFF));
    }

    /** It advertises (to a running scan at once) and accepts GATT connections. */
    public void powerUp() {
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult advertisement = new ScanResult(device, null, rssi, 0L);
        shadowOf(scanner).addScanResult(advertisement);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** As a classic robot: the running discovery finds it, and it answers on its socket. */
    public void powerUpClassic() throws IOException {
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RobotClassic.SERIAL_PORT);
        new Thread(() -> serve(socket)).start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(BluetoothClass.Device.TOY_ROBOT)));
        ShadowLooper.idleMainLooper();
    }

    /** Answers while the app's end is connected (if it connects within 5 s), then drops the link. */
    private void serve(BluetoothSocket socket) {
        InputStream commands = shadowOf(socket).getOutputStreamSink();
        try (OutputStream answers = shadowOf(socket).getInputStreamFeeder()) {
            for (int i = 0; i < 500 && !socket.isConnected(); i++) {
                Thread.sleep(10);
            }
            while (socket.isConnected()) {
                byte[] bytes = new byte[commands.available()];
                commands.read(bytes);
                for (int length; (length = V1Session.packetLength(bytes)) > 0; ) {
                    byte[] answer = answer(Arrays.copyOf(bytes, length));
                    bytes = Arrays.copyOfRange(bytes, length, bytes.length);
                    if (answer == null) {
                        return;
                    }
                    answers.write(answer);
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(RobotLE.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic responses = new BluetoothGattCharacteristic(RobotLE.RESPONSES,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        responses.addDescriptor(new BluetoothGattDescriptor(RobotLE.CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(responses);
        for (UUID uuid : new UUID[] {RobotLE.COMMANDS, RobotLE.RADIO}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(responses);
        BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(RobotLE.COMMANDS)) {
                    byte[] answer = answer(characteristic.getValue());
                    if (answer == null) {
                        link.notifyDisconnection(device.getAddress());
                    } else if (answer.length > 0) {
                        responses.setValue(answer);
                        app.onCharacteristicChanged(gatt, responses, answer);
                    }
                }
            }
        });
        link.notifyConnection(device.getAddress());
    }

    /** The answer to a command packet (empty if it is none), or null when told to sleep. */
    private byte[] answer(byte[] command) {
        if (V1Session.packetLength(command) != command.length) {
            return new byte[0];
        }
        byte deviceId = command[2];
        byte commandId = command[3];
        byte[] data = Arrays.copyOfRange(command, 7, command.length - 1);
        if (deviceId == Robot.SYSTEM_DEVICE && commandId == Robot.SLEEP) {
            return null;
        }
        if (deviceId == Robot.SYSTEM_DEVICE && commandId == Robot.SERIAL_NUMBER) {
            data = serialNumber.getBytes();
        }
        return command[5] == 1
                ? V1Session.packet(V1Session.RESPONSE, deviceId, commandId, command[4], (byte) 0, data)
                : V1Session.packet(V1Session.ASYNC, deviceId, commandId, (byte) 0, (byte) 0, data);
    }
}
