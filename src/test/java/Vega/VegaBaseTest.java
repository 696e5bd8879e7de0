/*
 * Checks three routines of the package: Xcrypt applied twice restores a buffer, VtDt date
 * arithmetic holds across month and year ends, and ElGamal.GetRnd leaves state in the static Rnd
 * that still depends on the seed.
 */
package Vega;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class VegaBaseTest {

	@Test
	public void xcryptTwiceRestoresTheBuffer() {
		byte[] plain = new byte[300];
		new Random(7).nextBytes(plain);
		byte[] buf = plain.clone();
		// The call starts at offset 10, so the first ten bytes must come out unchanged while the
		// buffer as a whole differs. A second call with the same arguments must give the plain
		// bytes back.
		Vega_2.Xcrypt(buf, 10, 280);
		assertFalse(Arrays.equals(plain, buf));
		assertArrayEquals(Arrays.copyOf(plain, 10), Arrays.copyOf(buf, 10));
		Vega_2.Xcrypt(buf, 10, 280);
		assertArrayEquals(plain, buf);
	}

	private static VtDt date(int d, int m, int y) {
		VtDt t = new VtDt();
		t.SetY(y); t.SetM(m); t.SetD(d);
		return t;
	}

	@Test
	public void dateArithmeticCrossesMonthAndYearEnds() {
		VtDt t = date(28, 2, 2024);
		t.Add(2);
		assertEquals("01/03/2024", t.toString());
		VtDt y = date(30, 12, 2023);
		y.Add(3);
		assertEquals("02/01/2024", y.toString());
		// From 02/01/2024 to 01/03/2024 is 30 days to 1 February plus the 29 days of leap
		// February, giving 59; Sub in the other order gives the negative.
		assertEquals(59, t.Sub(y));
		assertEquals(-59, y.Sub(t));
		assertTrue(t.Cmp(y) > 0);
		assertTrue(y.Cmp(t) < 0);
		assertEquals(0, t.Cmp(date(1, 3, 2024)));
		assertTrue(date(31, 12, 2023).Cmp(date(1, 1, 2024)) < 0);
	}

	/** Signature nonces come from ElGamal.GetRnd: after many draws its state still depends on the seed. */
	@Test
	public void randomStateKeepsItsSeed() {
		ElGamal e = new ElGamal();
		int[] buf = new int[80];
		long[] state = new long[2];
		for (int seed = 1; seed <= 2; seed++) {
			// Rnd is static, so setting it seeds every ElGamal; each seed then draws 80 values
			// before its state is read.
			ElGamal.Rnd = seed;
			e.GetRnd(buf, buf.length);
			state[seed - 1] = ElGamal.Rnd;
		}
		assertNotEquals(state[0], state[1]);
	}
}
