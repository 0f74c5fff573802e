package com.valvitra.common;

import com.valvitra.async.AsyncMessage;
import com.valvitra.command.ByteCommand;
import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;
import com.valvitra.common.internal.session.V1Session;
import com.valvitra.response.DeviceResponse;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A robot on a Bluetooth link that carries the packets of a V1Session. Once the link is up, it is
 * asked for its serial number; its answer shows that it takes commands (Online).
 */
public abstract class Robot {
    /** The robot's own device and the SDK's commands to it. */
    public static final byte SYSTEM_DEVICE = 0x00;
    public static final byte SERIAL_NUMBER = 0x10;
    public static final byte SLEEP = 0x11;

    private final DiscoveryAgent agent;
    private final String identifier;
    private final String name;
    private final V1Session session = new V1Session(this);
    private final Set<ResponseListener> responseListeners = new CopyOnWriteArraySet<>();
    private ByteCommand serialNumberRequest;
    private String serialNumber = "";
    protected volatile RobotChangedStateNotificationType state;

    protected Robot(DiscoveryAgent agent, String identifier, String name) {
        this.agent = agent;
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /** The serial number that the robot gave when it came online, "" before. */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void addResponseListener(ResponseListener listener) {
        responseListeners.add(listener);
    }

    public void removeResponseListener(ResponseListener listener) {
        responseListeners.remove(listener);
    }

    public void sendCommand(ByteCommand command) {
        write(session.packetFor(command));
    }

    /** The robot sleeps in the given mode; it drops its link. */
    public void sleep(int mode) {
        sendCommand(new ByteCommand(false, SYSTEM_DEVICE, SLEEP, new byte[] {(byte) mode}));
    }

    public abstract void disconnect();

    /** Opens the link; called by the agent once it accepts the connect. */
    protected abstract void connect();

    protected abstract void write(byte[] packet);

    /** Called once the robot is online, after the state listeners. */
    protected void online() {
    }

    protected void changeState(RobotChangedStateNotificationType state) {
        this.state = state;
        agent.handleRobotChangedState(this, state);
    }

    /** Called once the link carries packets. */
    protected void requestSerialNumber() {
        serialNumberRequest = new ByteCommand(true, SYSTEM_DEVICE, SERIAL_NUMBER, new byte[0]);
        sendCommand(serialNumberRequest);
    }

    protected void received(byte[] bytes) {
        session.handleBytes(bytes);
    }

    /** Called by the session, as are the two below. */
    public void handleResponse(DeviceResponse response, ByteCommand command) {
        if (command == serialNumberRequest) {
            serialNumber = new String(response.getData());
            changeState(RobotChangedStateNotificationType.Online);
            if (state == RobotChangedStateNotificationType.Online) {
                online();
            }
        } else {
            for (ResponseListener listener : responseListeners) {
                listener.handleResponse(response, this);
            }
        }
    }

    public void handleStringResponse(String response) {
        for (ResponseListener listener : responseListeners) {
            listener.handleStringResponse(response, this);
        }
    }

    public void handleAsyncMessage(AsyncMessage message) {
        for (ResponseListener listener : responseListeners) {
            listener.handleAsyncMessage(message, this);
        }
    }
}
