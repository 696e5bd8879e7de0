package ua.minevan.DsLib.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Byte array helpers of the library. */
public class ArrayUtil {

	private ArrayUtil() {}

	/** Overwrites the array with zeros (key material). */
	public static void clear(byte[] data) {
		if (data != null) Arrays.fill(data, (byte) 0);
	}

	/** A copy cut or zero-padded to the given length. */
	public static byte[] resizeOf(byte[] data, int length) {
		// A longer length pads with zeros, a shorter one cuts; null data throws.
		return Arrays.copyOf(data, length);
	}

	/** Reverses the byte order in place. */
	public static void reverse(byte[] data) {
		// With an odd length the middle byte stays in place.
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i]; data[i] = data[j]; data[j] = t;
		}
	}

	/** The string as UTF-16 big-endian bytes, without a byte order mark. */
	public static byte[] AsBigEndianUnicode(String s) {
		return s.getBytes(StandardCharsets.UTF_16BE);
	}

	/** Reverses the bit order inside each byte, in place. */
	public static void bitReverse(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (Integer.reverse(data[i] & 0xFF) >>> 24);
	}
}
