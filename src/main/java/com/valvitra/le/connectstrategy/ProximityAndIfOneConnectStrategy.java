package com.valvitra.le.connectstrategy;

import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Connects as the proximity strategy does, but only while one robot is in range.
 */
public class ProximityAndIfOneConnectStrategy extends ProximityConnectStrategy {
    @Override
    public RobotLE getRobotToConnect(List<RobotLE> robots) {
        return robots.size() == 1 ? super.getRobotToConnect(robots) : null;
    }
}
