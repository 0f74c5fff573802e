/*
 * Holds one permission name as a string constant, nested under a permission class.
 */
package com.quavevex.obbdownloader;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.sphero.bb8.permission.C2D_MESSAGE";
    }
}
