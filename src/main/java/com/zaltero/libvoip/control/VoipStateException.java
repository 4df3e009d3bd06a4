package com.zaltero.libvoip.control;

/**
 * A VoipException carrying only a message.
 */
public class VoipStateException extends VoipException {
  /**
   * Only a message constructor exists, so no cause can be attached.
   */
  public VoipStateException(String message) {
    super(message);
  }
}
