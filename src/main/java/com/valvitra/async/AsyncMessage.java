package com.valvitra.async;

/**
 * A message that the robot sends on its own, from one of its devices.
 */
public class AsyncMessage {
    private final byte deviceId;
    private final byte commandId;
    private final byte[] data;

    public AsyncMessage(byte deviceId, byte commandId, byte[] data) {
        this.deviceId = deviceId;
        this.commandId = commandId;
        this.data = data;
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
