package com.zaltero.libvoip.control;

/**
 * A VoipException that can wrap an underlying cause.
 */
public class WrappedVoipException extends VoipException {
  /**
   * Passes either a message or a cause straight to VoipException.
   */
  public WrappedVoipException(String message) {
    super(message);
  }
  public WrappedVoipException(Throwable reason) {
    super(reason);
  }
}
