package com.valvitra.le;

/**
 * Tells by its advertised name whether a device is a robot to discover.
 */
public interface RadioDescriptor {
    boolean matchesName(String name);
}
