package com.zaltero.libvoip.protocol;

/**
 * Object to represent a parsed GAIA packet.
 */
public class GaiaPacket {

  private int vendorId = 0x7ffe;
  private int commandWord = 0;
  private byte[] payload = null;

  /**
   * Given a complete packet, parse it to improve access.
   */
  GaiaPacket(byte[] buffer, int length) {
    // Header fields come from the buffer; size is the caller's count, not the length byte.
    parseFrame(buffer, length);
  }

  /**
   * Read a big-endian word from the offset provided.
   */
  private int readWord(byte[] buffer, int offset) {
    // Gives 0 when either byte lies past the buffer end.
    int word = 0;
    int highByte;
    int lowByte;
    try {
      highByte = buffer[offset] & 0xFF;
      lowByte = buffer[offset + 1] & 0xFF;
      word = highByte << 8 | lowByte;
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return word;
  }

  /**
   * Parse the frame to extract elements in it.
   */
  private void parseFrame(byte[] buffer, int size) {
    // Check flags and see if a checksum is present.
    byte flags = buffer[2];
    // Must match buildFrame: bit 0 of the flags byte marks a checksum.
    boolean checkPresent = (flags & 1) != 0;

    // Get the payload size, payload begins after the 8-byte header in the buffer.
    int payloadSize = size - (8 + (checkPresent ? 1 : 0));

    // Pull out vendor ID and command word.
    vendorId = readWord(buffer, 4);
    // The command word keeps its top bit, the error flag.
    commandWord = readWord(buffer, 6);

    // Possibly pull out payload.
    if (payloadSize > 0) {
      // payload stays null when the frame has no payload bytes.
      payload = new byte[payloadSize];
      for (int i = 0; i < payloadSize; i++) {
        payload[i] = buffer[i + 8];
      }
    }
  }

  /**
   * Check whether the error bit is set in the command word.
   */
  public boolean isError() {
    // Bit 15 of the command word marks an error response.
    return (commandWord & 0x8000) != 0;
  }

  /**
   * Check to see if this packet has the standard vendor and exactly the command word provided.
   */
  public boolean matchesCommand(int command) {
    // Compares the whole word, so a response with the error bit set does not match.
    return hasStandardVendor() && commandWord == command;
  }

  /**
   * Get a specific byte from the payload.
   */
  public byte getPayloadByte(int index) {
    // Out-of-range indexes give 0 instead of throwing.
    byte result = 0;
    try {
      result = payload[index];
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return result;
  }

  public boolean hasStandardVendor() {
    // Standard vendor type.
    return vendorId == 0x000a;
  }

  /**
   * Read a big-endian word from the payload at the offset provided.
   */
  public int readPayloadWord(int offset) {
    // Same bounds rule as readWord: bytes past the end give 0.
    return readWord(payload, offset);
  }

  /**
   * Get the event we got in this packet.
   */
  public GaiaUtils.EventType getEvent() {
    // payload[0] is signed, so bytes 0x80 and above give negative codes and map to null.
    return payload == null || payload.length == 0 || !matchesCommand(0x4003) ?
            null : GaiaUtils.EventType.fromCode(payload[0]);
  }

  /**
   * Get the status of this packet.
   */
  public GaiaUtils.StatusCode getStatus() {
    // The first payload byte holds the status; an empty payload gives null.
    return payload == null || payload.length == 0 ?
            null : GaiaUtils.StatusCode.fromCode(payload[0]);
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getVendorId() {
    return vendorId;
  }

  public int getCommandId() {
    // Clears the error bit, so 0xC003 becomes 0x4003.
    return commandWord & 0x7fff;
  }

  /**
   * Get the command word, with the error bit still in it.
   */
  public int getCommandWord() {
    return commandWord;
  }
}
