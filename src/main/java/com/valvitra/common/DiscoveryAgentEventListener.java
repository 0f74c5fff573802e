package com.valvitra.common;

import java.util.List;

/**
 * Hears the robots that a discovery agent finds.
 */
public interface DiscoveryAgentEventListener {
    /** @param robots The robots in range, closest first. */
    void handleRobotsAvailable(List<Robot> robots);
}
