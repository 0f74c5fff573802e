/*
 * Picks the first robot in the list, which the LE agent keeps strongest first, when its signal
 * quality is at least the threshold.
 */
package com.valvitra.le.connectstrategy;

import com.valvitra.le.RobotLE;

import java.util.List;

/**
 * Connects the closest robot once its signal quality reaches the threshold.
 */
public class ProximityConnectStrategy implements ConnectStrategy {
    private float signalStrengthThreshold = 70;

    public void setSignalStrengthThreshold(float signalStrengthThreshold) {
        this.signalStrengthThreshold = signalStrengthThreshold;
    }

    @Override
    public RobotLE getRobotToConnect(List<RobotLE> robots) {
        // With the default of 70, a robot at RSSI -65 (quality 70) is chosen and one at -66
        // (quality 68) is not.
        return robots.isEmpty() || robots.get(0).getSignalQuality() < signalStrengthThreshold ? null : robots.get(0);
    }
}
