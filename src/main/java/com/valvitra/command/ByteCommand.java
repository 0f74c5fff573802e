/*
 * Holds the fields of one device command, which V1Session's packetFor reads to build a packet.
 * When requestsResponse is true, the session keeps the command under its sequence number until the
 * matching response comes back.
 */
package com.valvitra.command;

/**
 * A command for one of the robot's devices.
 */
public class ByteCommand {
    private final boolean requestsResponse;
    private final byte deviceId;
    private final byte commandId;
    private final byte[] data;

    public ByteCommand(boolean requestsResponse, byte deviceId, byte commandId, byte[] data) {
        this.requestsResponse = requestsResponse;
        this.deviceId = deviceId;
        this.commandId = commandId;
        this.data = data;
    }

    public boolean requestsResponse() {
        return requestsResponse;
    }

    public byte getDeviceId() {
        return deviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte[] getData() {
        return data;
    }
}
