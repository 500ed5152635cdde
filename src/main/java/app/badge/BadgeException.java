/*
 * A checked exception, so callers must catch or declare it; its message is passed to Exception.
 */
package app.badge;

/** Thrown when no receiver resolves a badge intent. */
public class BadgeException extends Exception {
  public BadgeException(String message) {
    super(message);
  }
}
