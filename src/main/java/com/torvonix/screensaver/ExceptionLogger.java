/*
 * Prints a throwable's stack trace and ignores a null argument.
 */
package com.torvonix.screensaver;

public final class ExceptionLogger {
  public static void logException(Throwable ex) {
    if (ex != null)
      ex.printStackTrace();
  }
}
