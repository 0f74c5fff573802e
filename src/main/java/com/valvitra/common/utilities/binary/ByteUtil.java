/*
 * Turns bytes into uppercase hex with two digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF".
 */
package com.valvitra.common.utilities.binary;

/**
 * Byte helpers.
 */
public class ByteUtil {
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
