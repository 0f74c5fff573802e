package com.valvitra.classic;

import com.valvitra.common.DiscoveryAgent;
import com.valvitra.common.Robot;

/**
 * A robot on an RFCOMM socket (filled in by the classic robots issue).
 */
public abstract class RobotClassic extends Robot {
    RobotClassic(DiscoveryAgent agent, String identifier, String name) {
        super(agent, identifier, name);
    }
}
