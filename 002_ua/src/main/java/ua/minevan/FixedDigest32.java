package ua.minevan;

import java.security.MessageDigest;

//passes through an already computed 32-byte hash

class FixedDigest32 extends MessageDigest {
  private static final int HASH_LENGTH = 32;

  private byte[] buffer = new byte[HASH_LENGTH];
  private int bufferLength = 0;

  public FixedDigest32() {
    super("NONE");
  }

  @Override
  protected void engineReset() {
    bufferLength = 0;
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int length) {
    // an offset of -1 on an empty buffer is ignored
    if (bufferLength == 0 && offset == -1) {
      return;
    }

    if (bufferLength + length > HASH_LENGTH) {
      // Overflow leaves the length above 32, so engineDigest rejects the input until reset.
      bufferLength = HASH_LENGTH+1;
      return;
    }

    // buffer the input till we get 32 bytes
    System.arraycopy(input, offset, buffer, bufferLength, length);
    bufferLength += length;
  }

  @Override
  protected void engineUpdate(byte input) {
    if (bufferLength < HASH_LENGTH) {
      buffer[bufferLength] = input;
    }
    bufferLength ++;
  }

  @Override
  protected byte[] engineDigest() {
    if (bufferLength != HASH_LENGTH) {
      throw new IllegalArgumentException("32-bytes-hash expected");
    }
    bufferLength = 0;
    // The internal buffer itself is returned, and later updates overwrite the bytes the caller
    // holds.
    return buffer;
  }
}
