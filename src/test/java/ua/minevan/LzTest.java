/*
 * Compresses data with LzCompressor, decompresses with LzDecompressor, and requires the original
 * bytes back, for repetitive mixed-script text and for random bytes.
 */
package ua.minevan;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

public class LzTest {
    private static byte[] roundTrip(byte[] data) {
        LzCompressor c = new LzCompressor(data);
        return new LzDecompressor(c.getCompressed()).getDecompressed();
    }

    @Test
    public void roundTripsTextAndIncompressibleBytes() {
        byte[] text = ("Сертифікат ключа підпису; certificate, certificate, certificate. "
                + "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaab").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, roundTrip(text));
        byte[] noise = new byte[6000];
        // 6000 random bytes with fixed seed 8 give few repeats, so the round trip covers data that
        // hardly compresses.
        new Random(8).nextBytes(noise);
        assertArrayEquals(noise, roundTrip(noise));
    }
}
