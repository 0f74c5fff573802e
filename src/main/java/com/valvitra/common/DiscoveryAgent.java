/*
 * Tracks the robots that are connecting or connected, and passes state and discovery events on to
 * listeners. startDiscovery checks the Bluetooth adapter, stores the context and registers the
 * lifecycle monitor before a subclass starts scanning. The subclass reports robots through
 * handleRobotsAvailable and asks for connections through connect. Robots report state changes back
 * through handleRobotChangedState, which frees a robot's slot on Disconnected or FailedConnect so
 * it can be connected again.
 */
package com.valvitra.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.valvitra.common.RobotChangedStateListener.RobotChangedStateNotificationType;
import com.valvitra.common.utilities.ApplicationLifecycleMonitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Finds robots over Bluetooth, connects them and tells their listeners of them.
 */
public abstract class DiscoveryAgent {
    private final Set<RobotChangedStateListener> robotStateListeners = new CopyOnWriteArraySet<>();
    private final Set<DiscoveryAgentEventListener> discoveryListeners = new CopyOnWriteArraySet<>();
    /** The robots connecting or connected. */
    private final Set<Robot> connectedRobots = Collections.synchronizedSet(new HashSet<Robot>());
    /**
     * There is no cap by default. connect refuses a robot once the set holds this many, so with a
     * cap of 1 a second robot is refused while the first is connecting or connected.
     */
    private int maxConnectedRobots = Integer.MAX_VALUE;
    /**
     * Set only in startDiscovery, so it is null until discovery has started once; subclasses hand
     * it to the robots they create.
     */
    protected Context context;

    public void addRobotStateListener(RobotChangedStateListener listener) {
        robotStateListeners.add(listener);
    }

    public void addDiscoveryListener(DiscoveryAgentEventListener listener) {
        discoveryListeners.add(listener);
    }

    public void removeDiscoveryListener(DiscoveryAgentEventListener listener) {
        discoveryListeners.remove(listener);
    }

    /** @throws DiscoveryException If there is no Bluetooth adapter or Bluetooth is off. */
    public void startDiscovery(Context context) throws DiscoveryException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new DiscoveryException("Bluetooth is missing or off");
        }
        // Stored before the subclass scan starts, so robots created from scan results get this
        // context.
        this.context = context;
        ApplicationLifecycleMonitor.getInstance().register(context);
        startDiscovery(adapter);
    }

    protected abstract void startDiscovery(BluetoothAdapter adapter);

    public abstract void stopDiscovery();

    public void setMaxConnectedRobots(int max) {
        maxConnectedRobots = max;
    }

    /** Connects the robot unless it is connecting or connected, or the maximum of robots is. */
    public void connect(Robot robot) {
        if (connectedRobots.contains(robot)) {
            return;
        }
        if (connectedRobots.size() >= maxConnectedRobots) {
            DLog.w("Not connecting " + robot.getName() + ": " + maxConnectedRobots + " robots are connected");
            return;
        }
        // Added before robot.connect so that a repeated call during connecting returns early; the
        // slot is freed only when the robot reports Disconnected or FailedConnect.
        connectedRobots.add(robot);
        robot.connect();
    }

    protected void handleRobotsAvailable(List<Robot> robots) {
        for (DiscoveryAgentEventListener listener : discoveryListeners) {
            listener.handleRobotsAvailable(robots);
        }
    }

    void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType type) {
        if (type == RobotChangedStateNotificationType.Disconnected
                || type == RobotChangedStateNotificationType.FailedConnect) {
            connectedRobots.remove(robot);
        }
        for (RobotChangedStateListener listener : robotStateListeners) {
            listener.handleRobotChangedState(robot, type);
        }
    }
}
