/*
 * An exception with one shared INSTANCE; the private constructor blocks any others.
 */
package app.errors;

public final class SilentException extends java.lang.Exception {
  public static final app.errors.SilentException INSTANCE = new app.errors.SilentException();

  private SilentException() {
    super();
  }
}
