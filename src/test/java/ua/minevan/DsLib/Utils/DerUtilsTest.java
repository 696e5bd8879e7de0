/*
 * Builds a nested DER structure with DerEncoder and reads each element back through Ddec path
 * strings, then checks that enumerating a SET stops at a child with an oversized length field. A
 * second test pins ArrayUtil's byte reversal, big-endian UTF-16 conversion, per-byte bit reversal
 * and zero-padding resize.
 */
package ua.minevan.DsLib.Utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class DerUtilsTest {

	@Test
	public void nestedStructureReadsBack() throws Exception {
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addInteger(300);
		e.SeqBegin();
		e.addOid("1.2.804.2.1.1.1.1.2.1");
		e.addOctets(new byte[] {1, 2, 3});
		e.SeqEnd();
		e.SpecificBegin((byte) 0xA0);
		e.addBool(true);
		e.SpecificEnd();
		e.SeqEnd();
		byte[] der = e.getEncoded();

		// The outer SEQUENCE's total size must cover the whole encoding, with no trailing bytes.
		assertEquals(der.length, Ddec.DerGetTotalSize(der));
		assertEquals(300, Ddec.DerGetElementInt(der, "SI"));
		assertEquals("1.2.804.2.1.1.1.1.2.1", Ddec.DerGetElementOid(der, "SiSD"));
		assertArrayEquals(new byte[] {1, 2, 3}, Ddec.DerGetElementBuf(der, "SiSdQ"));
		assertTrue(Ddec.DerGetElementBool(der, "SisE0B"));
		// The only context-specific element has tag 0, so tag 1 must be reported absent.
		assertFalse(Ddec.DerIsElementPresent(der, "SisE1b"));

		// a SET whose second child has a length field longer than four octets ends the enumeration
		byte[] set = {0x31, 0x0A, 0x02, 0x01, 0x05, 0x04, (byte) 0x85, 0, 0, 0, 0, 1};
		int n = 0;
		// The n < 10 cap ends the test even if the enumeration never returned null.
		for (Ddec.DerSearchRec r = Ddec.DerFindFirstElement(set, "U"); r != null && n < 10; r = Ddec.DerFindNextElement(r))
			n++;
		assertEquals(1, n);
	}

	@Test
	public void arrayUtilAsItsCallersUseIt() {
		byte[] a = {1, 2, 3, 4};
		ArrayUtil.reverse(a);
		assertArrayEquals(new byte[] {4, 3, 2, 1}, a);
		// Big-endian UTF-16: 'A' becomes 00 41 and U+0417 becomes 04 17.
		assertArrayEquals(new byte[] {0, 'A', 0x04, 0x17}, ArrayUtil.AsBigEndianUnicode("A\u0417"));
		byte[] b = {(byte) 0x01, (byte) 0xF0, (byte) 0x80};
		ArrayUtil.bitReverse(b);
		// Bits are reversed within each byte and the bytes stay in place: 01 to 80, F0 to 0F, 80
		// to 01.
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x0F, (byte) 0x01}, b);
		// a is {4, 3, 2, 1} after the reversal above; growing it to 5 appends a zero.
		assertArrayEquals(new byte[] {4, 3, 2, 1, 0}, ArrayUtil.resizeOf(a, 5));
	}
}
