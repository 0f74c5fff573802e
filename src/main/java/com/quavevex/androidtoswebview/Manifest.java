/*
 * Exposes one permission name as a compile-time string constant, nested under permission.
 */
package com.quavevex.androidtoswebview;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.sphero.bb8.permission.C2D_MESSAGE";
    }
}
