/*
 * Holds the custom permission string the app defines for its messaging component.
 */
package jp.bralevio.magicaltalk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.bralevio.magicaltalk.gcm.permission.C2D_MESSAGE";
  }
}
