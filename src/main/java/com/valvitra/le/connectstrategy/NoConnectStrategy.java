/*
 * Always returns null, so the LE agent reports robots but never connects one itself.
 */
package com.valvitra.le.connectstrategy;

import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Never connects a robot.
 */
public class NoConnectStrategy implements ConnectStrategy {
    @Override
    public RobotLE getRobotToConnect(List<RobotLE> robots) {
        return null;
    }
}
