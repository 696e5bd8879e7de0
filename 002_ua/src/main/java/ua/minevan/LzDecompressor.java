/*
 * Reverses the LzCompressor bit stream into a buffer of at most 65535 bytes. Literals are copied
 * in directly, and back-references copy earlier output. Output is published only if the end
 * marker, distance 2176, is reached. Otherwise decompressedLength stays 0 and decompressed stays
 * null.
 */
package ua.minevan;

class LzDecompressor {
  int decompressedLength = 0;
  byte[] decompressed = null;

  int bitPos = 0;
  byte[] input = null;

  int matchLength = 0;
  int distance = 0;

  public LzDecompressor( byte[] data ) {
    if ( data == null )
      return;
    int n = 0;
    int maxLength = 0xFFFF;
    byte[] array = new byte[maxLength];
    input = new byte[data.length];
    System.arraycopy( data, 0, input, 0, data.length );
    boolean endFound = false;
    // Stops on a full buffer or when the read position passes the input's end; in either case,
    // with no marker, the result is empty.
    while ( n < maxLength && (bitPos >> 3) < input.length ) {
      if ( readBits( 1 ) == 0 ) {
        array[n++] = (byte) readBits( 8 );
        continue;
      }
      // Length code 0..2 gives 2..4; code 3 reads 4 more bits for 5..20.
      matchLength = readBits( 2 ) + 2;
      if ( matchLength == 5 )
        matchLength += readBits( 4 );
      if ( readBits( 1 ) == 0 ) {
        distance = readBits( 7 ) + 1;
      } else {
        distance = readBits( 11 ) + 129;
      }
      // end-of-stream marker
      if ( distance == 2176 ) {
        endFound = true;
        break;
      }
      if ( n + matchLength > maxLength )
        matchLength = maxLength - n;
      // A reference reaching before the start is clamped to distance n, so copies stay inside the
      // buffer.
      if ( n - distance < 0 )
        distance = n;
      // The copy runs byte by byte, so overlapping references expand runs: distance 1 with length
      // 5 repeats the previous byte five times.
      for ( int i = n; i <= n + matchLength - 1; ++i ) {
        array[i] = array[i - distance];
      }
      n += matchLength;
    }
    if ( endFound ) {
      decompressedLength = n;
      decompressed = new byte[decompressedLength];
      System.arraycopy( array, 0, decompressed, 0, decompressedLength );
    } else {
      decompressedLength = 0;
    }
  }

  private int readBits( int n ) {
    int p = bitPos >> 3;
    // Assembles 24 bits least-significant first, then shifts and masks out n bits; bytes past the
    // input's end read as zero.
    int bits = byteAt( p ) + (byteAt( p + 1 ) << 8) + (byteAt( p + 2 ) << 16);
    bits >>= (bitPos & 7);
    bits &= (1 << n) - 1;
    bitPos += n;
    return bits;
  }

  private int byteAt( int i ) {
    return i < input.length ? input[i] & 255 : 0;
  }

  int getDecompressedLength () { return decompressedLength; }

  byte[] getDecompressed () { return decompressed; }
}
