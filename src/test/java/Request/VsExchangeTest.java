/*
 * Tests Request_2 over a SendRecv subclass that records each answer and can damage it. The first
 * test checks that the decoded result differs from the raw bytes on the wire and that an unknown
 * id yields null. The second flips one bit of the answer and expects a Verr refusal with code
 * 20706.
 */
package Request;

import static org.junit.Assert.*;

import Vega.TConv;
import Vega.Vega_2;
import Vega.Verr;

import java.io.File;

import org.junit.Test;

/** Request_2's exchange with the VS through the connector built into target/classes. */
public class VsExchangeTest {

	/** The connector, with a hand on what passes through it. */
	static class Line extends SendRecv {
		/**
		 * -1 leaves answers untouched; otherwise it is the index of the answer byte whose low bit
		 * is flipped.
		 */
		int flipAnswer = -1;
		byte[] raw;

		Line() {
			super("", new File("target/classes/resources/vegaBin").getAbsolutePath());
		}

		@Override
		public byte[] Transfer(byte[] buf, int len) throws Exception {
			byte[] answer = super.Transfer(buf, len);
			if (flipAnswer >= 0) answer[flipAnswer] ^= 1;
			// The copy is made after the flip, so raw holds exactly what Request_2 received.
			raw = answer.clone();
			return answer;
		}
	}

	private static int refusal(Request_2 r, Line line) {
		try {
			r.R_Crt0(1);
		} catch (Verr e) {
			return e.V_Err;
		} finally {
			// The flip is cleared even when a Verr escapes, so later calls get intact answers.
			line.flipAnswer = -1;
		}
		// 0 is returned when the request succeeded with no refusal.
		return 0;
	}

	@Test
	public void dataGoesXcryptedBothWaysAndNotFoundIsNull() throws Exception {
		Line line = new Line();
		Request_2 r = new Request_2(new Vega_2(line, null));
		byte[] root = r.R_Crt0(1);
		assertEquals(1, TConv.B2I(root, 0));
		assertNotEquals(1, TConv.B2I(line.raw, 0));
		assertNull(r.R_Crt0(999));
	}

	@Test
	public void damagedAnswerIsRefused() throws Exception {
		Line line = new Line();
		Request_2 r = new Request_2(new Vega_2(line, null));
		line.flipAnswer = 0;
		assertEquals(20706, refusal(r, line));
	}
}
