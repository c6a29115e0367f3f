/*
 * Holds a single permission name as a string constant.
 */
package com.zalrarex.intellimobile.copicloud;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.copicloud.permission.C2D_MESSAGE";
  }
}
