package com.valvitra.unity;

/**
 * Signals that something bad has happened before the bridge was properly initialized.  Such things could include not
 * being run inside a Unity application or some other improper usage.
 */
public class UnityBridgeInitializationException extends RuntimeException {
  /**
   * Create a new instance of the exception with a message.
   * @param message The message to report.
   */
  public UnityBridgeInitializationException(String message) {
    // Unchecked, so it can escape the private constructor and sharedBridge without throws clauses.
    super(message);
  }
}
