package com.zaltero.libvoip.protocol;

import java.io.IOException;

public class GaiaUtils {

  /**
   * Format a byte value into a hexadecimal string.
   */
  public static String formatHexByte(byte value) {
    // Masking stops sign extension, so byte -1 gives "FF", not "FFFFFFFF".
    return String.format("%02X", value & 0xFF);
  }

  /**
   * Format a short value into a hexadecimal string.
   */
  public static String formatHexWord(int value) {
    // Keeps the low 16 bits only, so 0x12345 prints as "2345".
    return String.format("%04X", value & 0xFFFF);
  }

  /**
   * Status codes which can be carried in a GAIA packet payload.
   */
  public static enum StatusCode {
    // Command was successful
    SUCCESS,
    // Command is not supported
    NOT_SUPPORTED,
    // Not authenticated
    NOT_AUTHENTICATED,
    // Insufficient resources
    INSUFFICIENT_RESOURCES,
    // Authentication in progress
    AUTHENTICATING,
    // Parameter(s) given with command are not acceptable
    INVALID_PARAMETER,
    // Command is not applicable in current state
    INCORRECT_STATE,
    ;

    public static StatusCode fromCode(int code) {
      // Maps a code to its position in the enum; negative or too-large codes give null.
      return code >= 0 && code < StatusCode.values().length ? StatusCode.values()[code] : null;
    }
  }

  /**
   * Get the string form of a status code.
   */
  public static String describeStatus(StatusCode code) {
    String string;
    switch (code) {
      case SUCCESS:             string = "Success";                         break;
      case NOT_SUPPORTED:       string = "Command not supported";           break;
      case NOT_AUTHENTICATED:   string = "Not authenticated";               break;
      case INSUFFICIENT_RESOURCES: string = "Insufficient resources";       break;
      case AUTHENTICATING:      string = "Authentication in progress";      break;
      case INVALID_PARAMETER:   string = "Invalid parameter";               break;
      case INCORRECT_STATE:     string = "Incorrect state";                 break;
      // Any constant without its own case gets the generic text.
      default:                  string = "Unknown status code " + code;     break;
    }
    return string;
  }

  /**
   * A GAIA packet has just a command code and no payload.
   */
  public static byte[] buildFrame(int vendor, int command) throws IOException {
    return buildFrame(vendor, command, null);
  }

  /**
   * A GAIA packet has just a command code and a payload.
   */
  public static byte[] buildFrame(int vendor, int command, byte[] payload) throws IOException {
    return buildFrame(vendor, command, payload, (byte)0);
  }

  /**
   * A GAIA packet has a command code, flags and a payload.
   */
  public static byte[] buildFrame(int vendor, int command, byte[] payload, byte flags)
          throws IOException {
    // A null payload means size 0, so no payload bytes are read.
    return buildFrame(vendor, command, payload, payload == null ? 0 : payload.length, flags);
  }

  /**
   * A GAIA packet has a command code, payload length and a payload.
   */
  public static byte[] buildFrame(int vendor, int command, byte[] payload, int size)
          throws IOException {
    // Flags default to 0, so no checksum is added.
    return buildFrame(vendor, command, payload, size, (byte)0);
  }

  /**
   * Event types sent by GAIA packets.
   */
  public static enum EventType {
    /**
     * Order matters: fromCode maps each code to a declaration position.
     */
    START,
    RSSI_LOW_THRESHOLD,
    RSSI_HIGH_THRESHOLD,
    BATTERY_LOW_THRESHOLD,
    BATTERY_HIGH_THRESHOLD,
    DEVICE_STATE_CHANGED,
    PIO_CHANGED,
    DEBUG_MESSAGE,
    BATTERY_CHARGED,
    CHARGER_CONNECTION,
    CAPSENSE_UPDATE,
    USER_ACTION,
    SPEECH_RECOGNITION,
    AV_COMMAND,
    REMOTE_BATTERY_LEVEL,
    KEY,
    ;

    public static EventType fromCode(int code) {
      return code >= 0 && code < EventType.values().length ? EventType.values()[code] : null;
    }
  }

  /**
   * Size must not exceed the payload length, or the copy loop throws.
   */
  public static byte[] buildFrame(int vendor, int command, byte[] payload, int size, byte flags)
          throws IOException {
    // Check to see that we won't overflow the frame.
    if (size > 254) {
      // The length goes into one header byte, so size is capped at 254.
      throw new IOException("GAIA frame full");
    }

    // Create the output frame.
    int offset = 0;
    // Flag bit 0 requests a trailing checksum byte.
    boolean generateCheck = (flags & 1) != 0;
    // For size 2 with a checksum the frame is 8 + 2 + 1 = 11 bytes.
    int frameLength = /*header*/ 8 + /*payload*/ size + (generateCheck ? 1 : 0);
    byte[] frame = new byte[frameLength];

    // Build and write header.
    frame[offset++] = (byte)0xFF;
    // Fixed two-byte start, then flags and payload length.
    frame[offset++] = (byte)0x01;
    frame[offset++] = flags;
    frame[offset++] = (byte)size;
    // Vendor and command are written big-endian; vendor 0x000A gives 0x00, 0x0A.
    frame[offset++] = (byte)(vendor >> 8);
    frame[offset++] = (byte)(vendor);
    frame[offset++] = (byte)(command >> 8);
    frame[offset++] = (byte)(command);

    // Follow that with the payload data.
    for (int i = 0; i < size; i++) {
      // Payload starts at byte 8, right after the header.
      frame[offset++] = payload[i];
    }

    // Add checksum if requested.
    if (generateCheck) {
      // XOR of every byte before the checksum slot, header included.
      byte check = 0;
      for (int i = 0; i < frameLength - 1; i++) {
        check ^= frame[i];
      }
      frame[offset] = check;
    }

    return frame;
  }
}
