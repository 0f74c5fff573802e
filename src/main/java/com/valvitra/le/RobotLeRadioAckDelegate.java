package com.valvitra.le;

import com.valvitra.common.Robot;

/**
 * Hears the robot's radio acknowledge the link, after the robot is online.
 */
public interface RobotLeRadioAckDelegate {
    void handleACK(Robot robot);
}
