package com.zaltero.libvoip.control;

/**
 * The most generic type of exception thrown by VoIP commands.
 */
public class VoipException extends Exception {
  /**
   * Carries a description only; no cause is attached.
   */
  public VoipException(String message) {
    super(message);
  }
  /**
   * Wraps a cause, whose text becomes this exception's message.
   */
  public VoipException(Throwable reason) {
    super(reason);
  }
}
