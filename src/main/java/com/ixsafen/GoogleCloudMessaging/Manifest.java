/*
 * Holds one permission name string as a nested constant for other code to reference.
 */
package com.ixsafen.GoogleCloudMessaging;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.sphero.bb8.permission.C2D_MESSAGE";
  }

}
