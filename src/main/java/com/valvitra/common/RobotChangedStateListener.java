package com.valvitra.common;

/**
 * Hears the connection state changes of a discovery agent's robots.
 */
public interface RobotChangedStateListener {
    enum RobotChangedStateNotificationType {
        Connecting, Connected, Online, Offline, Disconnected, FailedConnect
    }

    void handleRobotChangedState(Robot robot, RobotChangedStateNotificationType type);
}
