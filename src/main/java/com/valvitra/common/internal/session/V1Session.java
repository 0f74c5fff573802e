package com.valvitra.common.internal.session;

import com.valvitra.async.AsyncMessage;
import com.valvitra.command.ByteCommand;
import com.valvitra.common.DLog;
import com.valvitra.common.Robot;
import com.valvitra.response.DeviceResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The robot's packet session. A packet is SOP, kind, device id, command id, sequence number, flags,
 * data length, data and checksum (the XOR of the bytes from kind through data). A command's flags
 * are 1 if it wants a response; a response carries its command's sequence number and has its
 * response code as flags. Bytes that are no packet are a string response.
 */
public class V1Session {
    /** No text starts with this byte. */
    public static final byte SOP = (byte) 0xF7;
    public static final byte COMMAND = 1;
    public static final byte RESPONSE = 2;
    public static final byte ASYNC = 3;
    private static final int HEADER = 7;

    private static int maxSequenceNumber = 255;

    private final Robot robot;
    private final Map<Integer, ByteCommand> waitingCommands = new ConcurrentHashMap<>();
    private int sequenceNumber;

    public V1Session(Robot robot) {
        this.robot = robot;
    }

    /** Caps the sequence numbers; past the cap they wrap to 0. */
    public static void setMaxSequenceNumber(int max) {
        maxSequenceNumber = max;
    }

    public synchronized byte[] packetFor(ByteCommand command) {
        int sequence = sequenceNumber;
        sequenceNumber = sequence >= maxSequenceNumber ? 0 : sequence + 1;
        if (command.requestsResponse()) {
            waitingCommands.put(sequence, command);
        }
        return packet(COMMAND, command.getDeviceId(), command.getCommandId(), (byte) sequence,
                (byte) (command.requestsResponse() ? 1 : 0), command.getData());
    }

    public static byte[] packet(byte kind, byte deviceId, byte commandId, byte sequence, byte flags, byte[] data) {
        byte[] packet = new byte[HEADER + data.length + 1];
        packet[0] = SOP;
        packet[1] = kind;
        packet[2] = deviceId;
        packet[3] = commandId;
        packet[4] = sequence;
        packet[5] = flags;
        packet[6] = (byte) data.length;
        System.arraycopy(data, 0, packet, HEADER, data.length);
        packet[packet.length - 1] = checksum(packet, packet.length - 1);
        return packet;
    }

    /** @return The length of the whole, right packet that the bytes start with, else 0. */
    public static int packetLength(byte[] bytes) {
        if (bytes.length <= HEADER || bytes[0] != SOP) {
            return 0;
        }
        int length = HEADER + (bytes[6] & 0xFF) + 1;
        return length <= bytes.length && checksum(bytes, length - 1) == bytes[length - 1] ? length : 0;
    }

    private static byte checksum(byte[] bytes, int end) {
        byte checksum = 0;
        for (int i = 1; i < end; i++) {
            checksum ^= bytes[i];
        }
        return checksum;
    }

    /** Reads bytes from the robot: packets, one after another, or else a string response. */
    public void handleBytes(byte[] bytes) {
        for (int length; bytes.length > 0; bytes = Arrays.copyOfRange(bytes, length, bytes.length)) {
            length = packetLength(bytes);
            if (length == 0) {
                robot.handleStringResponse(new String(bytes));
                return;
            }
            byte[] data = Arrays.copyOfRange(bytes, HEADER, length - 1);
            if (bytes[1] == RESPONSE) {
                ByteCommand command = waitingCommands.remove(bytes[4] & 0xFF);
                if (command == null) {
                    DLog.w("No command waits for response " + (bytes[4] & 0xFF));
                } else {
                    robot.handleResponse(new DeviceResponse(bytes[5], command.getDeviceId(), command.getCommandId(),
                            data), command);
                }
            } else if (bytes[1] == ASYNC) {
                robot.handleAsyncMessage(new AsyncMessage(bytes[2], bytes[3], data));
            }
        }
    }
}
