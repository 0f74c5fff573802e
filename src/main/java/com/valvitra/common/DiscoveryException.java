package com.valvitra.common;

/**
 * Discovery cannot start, e.g. there is no Bluetooth adapter or Bluetooth is off.
 */
public class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
        super(message);
    }
}
