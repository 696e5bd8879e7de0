/*
 * Compresses a byte array into an LZ-style bit stream. The first byte is always a literal. At each
 * later position the last 2175 bytes are searched for the longest match. The match is capped at 20
 * bytes and emitted either as a literal (flag 0 plus 8 bits) or as a back-reference (flag 1, a
 * length code and a distance code). Bits go least-significant first into the growable window
 * buffer, and a fixed end marker closes the stream; compressed then holds the bytes actually used.
 */
package ua.minevan;

class LzCompressor {
  int compressedLength = 0;
  byte[] compressed = null;
  int bitPos = 0;
  byte[] input = null;
  /**
   * The output buffer starts at 5120 bytes and grows when more output is written.
   */
  int windowSize = 5120;
  byte[] window = new byte[windowSize];
  int lastDistance = 0;

  /**
   * Precondition: input[value1] == input[value2], so the count starts at 1 and extends while later
   * bytes agree, stopping at the end of input. Because value2 precedes value1 the two ranges may
   * overlap, so a run like "aaaa" matches at distance 1.
   */
  int matchLength ( int value1, int value2 ) {
    int size1 = 1;
    int matches1 = value1;
    int matches2 = value2;
    matches1++;
    matches2++;
    while ( matches1 < input.length && matches2 < input.length &&
        input[matches1] == input[matches2] ) {
      matches1++;
      matches2++;
      size1++;
    }
    return size1;
  }

  public LzCompressor( byte[] data ) {
    if ( data == null )
      return;
    int matches1 = 0;
    int size1;
    int pos1;
    int offset1;
    int count1;
    window[0] = 0;
    pos1 = 1;
    // An empty input skips both the first literal and the loop, so the output holds only the end
    // marker.
    lastDistance = 1;
    input = new byte[data.length];
    System.arraycopy( data, 0, input, 0, data.length );
    if ( data.length > 0 ) {
      writeBits( 0, 1 );
      writeBits( input[0] & 255, 8 );
    }
    while ( pos1 < input.length ) {
      size1 = 0;
      // Limits the search to distances up to 2175: 1..128 fit the 7-bit form and 129..2175 the
      // 11-bit form. Distance 2176 is left free because the decoder reads it as end of stream.
      offset1 = pos1 - 128 - 2047;
      if ( offset1 < 0 )
        offset1 = 0;
      for ( count1 = offset1; count1 <= pos1 - 1; count1++ ) {
        if ( input[pos1] == input[count1] )
          matches1 = matchLength( pos1, count1 );
        else
          matches1 = 0;
        // Using >= lets later candidates win ties, so among equally long matches the nearest one,
        // with the smallest distance, is kept.
        if ( matches1 >= size1 ) {
          size1 = matches1;
          lastDistance = pos1 - count1;
        }
      }
      // Lengths 2..4 are coded in 2 bits as 0..2, and code 3 adds 4 bits for 5..20, so 20 is the
      // longest encodable match.
      if ( size1 > 20 )
        size1 = 20;
      if ( size1 + pos1 > input.length )
        size1 = input.length - pos1;
      // A match of 0 or 1 byte costs more than a literal, so a literal is written instead.
      if ( size1 < 2 ) {
        writeBits( 0, 1 );
        writeBits( input[pos1] & 255, 8 );
        pos1++;
      }
      else {
        writeBits( 1, 1 );
        if ( size1 >= 2 & size1 <= 4 )
          writeBits( size1 - 2, 2 );
        else {
          writeBits( 3, 2 );
          writeBits( size1 - 5, 4 );
        }
        if ( lastDistance <= 128 ) {
          writeBits( 0, 1 );
          writeBits( lastDistance - 1, 7 );
        }
        else {
          writeBits( 1, 1 );
          // Example: distance 300 is written as flag 1 followed by 300 - 129 = 171 in 11 bits.
          writeBits( lastDistance - 129, 11 );
        }
        pos1 += size1;
      }
    }
    // Read least-significant first, 9 gives match flag 1, length code 0 and long-distance flag 1;
    // the 11 bits of 2047 then decode to distance 2047 + 129 = 2176, the end marker.
    writeBits( 9, 4 );
    writeBits( 2047, 11 );
    // Rounds the bit count up to whole bytes; for example, 19 bits need 3 bytes.
    compressedLength = (bitPos + 7) / 8;
    compressed = new byte[compressedLength];
    System.arraycopy( window, 0, compressed, 0, compressedLength );
  }

  private void writeBits ( int value, int size ) {
    // Each write touches three bytes from the current byte on. A value of up to 11 bits at a bit
    // offset of up to 7 needs at most 18 bits, so the buffer doubles before that third byte would
    // fall outside it.
    if ( (bitPos >> 3) + 2 >= window.length ) {
      byte[] grown = new byte[window.length * 2];
      System.arraycopy( window, 0, grown, 0, window.length );
      window = grown;
    }
    // ORs the value into bytes that are still zero beyond bitPos. This relies on value fitting in
    // size bits; otherwise it would spill into later fields.
    int b0 = (value << (bitPos & 7)) | (window[bitPos >> 3] & 255);
    window[bitPos >> 3] = (byte) b0;
    window[(bitPos >> 3) + 1] = (byte) (b0 >> 8);
    window[(bitPos >> 3) + 2] = (byte) (b0 >> 16);
    bitPos += size;
  }

  int getCompressedLength () { return compressedLength; }

  byte[] getCompressed () { return compressed; }

}
