/*
 * Declares the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package net.dalrevio.ringtones;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="net.dalrevio.ringtones.permission.C2D_MESSAGE";
  }
}
