/*
 * Calls ByteUtils' static helpers directly, without starting the core. It covers an AES round
 * trip, hex and UUID text, IPv4 prefix masks and matching, and 16-bit audio resampling with gain.
 * Each test builds its inputs by hand, so every expected number follows from the inputs shown.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
	/**
	 * The key's bytes run seed, seed+1, up to seed+15, so different seeds give different keys.
	 */
	private static ByteUtils.CipherKey key(int seed) {
		byte[] k = new byte[16];
		for (int i = 0; i < k.length; i++) k[i] = (byte) (seed + i);
		return new ByteUtils.CipherKey(new SecretKeySpec(k, "AES"));
	}

	@Test
	public void aesRoundTripAndWrongKey() {
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] plain = "push to talk: a block of audio".getBytes(StandardCharsets.UTF_8);

		ByteBuffer sealed = ByteBuffer.allocate(64);
		assertTrue(ByteUtils.aesEncrypt(ByteBuffer.wrap(plain), sealed, key(1), iv));
		sealed.flip();
		// The 30 bytes of text come out as 32, that is two 16-byte blocks, so the output is padded
		// to the block size.
		assertEquals(32, sealed.remaining());

		ByteBuffer opened = ByteBuffer.allocate(64);
		// duplicate() leaves sealed's position where it is, so the same ciphertext can be
		// decrypted again below.
		assertTrue(ByteUtils.aesDecrypt(sealed.duplicate(), opened, key(1), iv));
		opened.flip();
		byte[] out = new byte[opened.remaining()];
		opened.get(out);
		assertArrayEquals(plain, out);

		// With key(2) the call has to return false.
		assertFalse(ByteUtils.aesDecrypt(sealed.duplicate(), ByteBuffer.allocate(64), key(2), iv));
	}

	@Test
	public void hexParsing() {
		assertArrayEquals(new byte[]{0, -1, 127}, ByteUtils.parseHex("00FF7f"));
		// an odd trailing digit is dropped
		assertArrayEquals(new byte[]{0x12}, ByteUtils.parseHex("123"));
		assertEquals("00FF7F", ByteUtils.toHex(new byte[]{0, -1, 127}));
		// From offset 1 with length 2 the result is the bytes -1 and 127; lowercasing makes the
		// check case-blind.
		assertEquals("ff7f", ByteUtils.toHexRange(new byte[]{0, -1, 127}, 1, 2).toLowerCase());
		assertEquals(16, ByteUtils.uuidToBytes("0123abcd-0123-abcd-0123-abcd0123abcd").length);
		// formatUuid puts dashes into the 8-4-4-4-12 layout and lowercases the digits.
		assertEquals("0123abcd-0123-abcd-0123-abcd0123abcd", ByteUtils.formatUuid("0123ABCD0123ABCD0123ABCD0123ABCD"));
	}

	@Test
	public void prefixMatching() throws Exception {
		byte[] net24 = ByteUtils.applyPrefixMask(InetAddress.getByName("192.168.1.200").getAddress(), 24);
		assertArrayEquals(InetAddress.getByName("192.168.1.0").getAddress(), net24);
		assertTrue(ByteUtils.matchesPrefix(InetAddress.getByName("192.168.1.77"), net24, 24));
		assertFalse(ByteUtils.matchesPrefix(InetAddress.getByName("192.168.2.77"), net24, 24));

		byte[] net20 = ByteUtils.applyPrefixMask(InetAddress.getByName("10.1.31.9").getAddress(), 20);
		assertArrayEquals(InetAddress.getByName("10.1.16.0").getAddress(), net20);
		assertTrue(ByteUtils.matchesPrefix(InetAddress.getByName("10.1.17.1"), net20, 20));
		assertFalse(ByteUtils.matchesPrefix(InetAddress.getByName("10.1.32.1"), net20, 20));
		// another address family never matches
		assertFalse(ByteUtils.matchesPrefix(InetAddress.getByName("::1"), net24, 24));

		// The int is read least significant byte first: C0, A8, 00, 01 give 192.168.0.1.
		assertEquals("192.168.0.1", ByteUtils.intToInetAddress(0x0100A8C0).getHostAddress());
		try {
			// 33 is more than the 32 bits of an IPv4 address; the AssertionError below is an
			// Error, so the RuntimeException catch does not swallow it.
			ByteUtils.applyPrefixMask(net24, 33);
			throw new AssertionError("no exception");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void resamplingHalvesTheRateWithGain() {
		ByteBuffer in = ByteBuffer.allocate(320 * 2);
		for (int i = 0; i < 320; i++) {
			// samples are stored byte-swapped against the buffer's order
			in.putShort(i * 2, Short.reverseBytes((short) (i % 2 == 0 ? 1000 : 30000)));
		}
		ByteUtils.GainSettings gain = new ByteUtils.GainSettings();

		ByteBuffer out = ByteUtils.resampleAudio(in, 16000, 8000, gain);
		// 320 input samples (640 bytes) at half the rate give 160 samples, which is 320 bytes.
		assertEquals(320, out.limit());
		// output i is source 2i, times 1.5 for gain 1
		assertEquals(1500, Short.reverseBytes(out.getShort(0)));
		assertEquals(1500, Short.reverseBytes(out.getShort(2)));

		for (int i = 0; i < 320; i++) {
			in.putShort(i * 2, Short.reverseBytes((short) 30000));
		}
		// 30000 times 1.5 is 45000, above 32767, so even at equal rates the gain is applied and
		// the result is clamped.
		out = ByteUtils.resampleAudio(in, 8000, 8000, gain);
		// amplified samples are clamped
		assertEquals(Short.MAX_VALUE, Short.reverseBytes(out.getShort(0)));
		gain.gain = 0f;
		out = ByteUtils.resampleAudio(in, 8000, 8000, gain);
		// With gain 0 every sample is 0, which reads the same byte-swapped, so no reverseBytes is
		// needed here.
		assertEquals(0, out.getShort(0));
	}
}
