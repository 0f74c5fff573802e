/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.zenlafen.nativeessentials;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sphero.bb8.permission.C2D_MESSAGE";
    }
}
