/*
 * Returns the first robot in the list whose name equals the set name exactly, or null. With no
 * name set, equals(null) is false for each robot, so nothing is chosen.
 */
package com.valvitra.le.connectstrategy;

import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Connects the robot of the given name.
 */
public class ConnectByNameStrategy implements ConnectStrategy {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public RobotLE getRobotToConnect(List<RobotLE> robots) {
        for (RobotLE robot : robots) {
            if (robot.getName().equals(name)) {
                return robot;
            }
        }
        return null;
    }
}
