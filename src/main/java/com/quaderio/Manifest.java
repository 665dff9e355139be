/*
 * Exposes one permission name as a nested string constant for code to reference.
 */
package com.quaderio;

public final class Manifest {
  public static final class Permission {
    public static final String C2D_MESSAGE = "com.mobapps.driver.flow.permission.C2D_MESSAGE";
  }
}
