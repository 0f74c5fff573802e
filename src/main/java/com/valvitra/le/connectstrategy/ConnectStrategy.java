package com.valvitra.le.connectstrategy;

import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Picks the robot that the LE agent connects on its own.
 */
public interface ConnectStrategy {
    /** @return Which of the robots in range (closest first) to connect, or null. */
    RobotLE getRobotToConnect(List<RobotLE> robots);
}
