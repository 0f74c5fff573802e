/*
 * Holds a robot's reply to one command as four fields fixed at construction: the response code,
 * the device and command ids it answers, and its payload.
 */
package com.valvitra.response;

/**
 * The robot's response to a command, with the ids of that command.
 */
public class DeviceResponse {
    private final byte responseCode;
    private final byte deviceId;
    private final byte commandId;
    private final byte[] data;

    public DeviceResponse(byte responseCode, byte deviceId, byte commandId, byte[] data) {
        this.responseCode = responseCode;
        this.deviceId = deviceId;
        this.commandId = commandId;
        // The payload array is stored as passed, so later changes by the caller show through
        // getData.
        this.data = data;
    }

    public byte getResponseCode() {
        return responseCode;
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
