/*
 * Static helpers for hex encoding and parsing, MD5 digests, AES/CBC/PKCS5Padding over ByteBuffers,
 * UUID text handling, IPv4 and prefix-mask address checks, and 16-bit PCM gain with
 * linear-interpolation resampling. Digest, cipher and address failures are caught and returned as
 * null or false instead of being thrown.
 */
package com.sysaren.android.app.core;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

abstract class ByteUtils {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	static String toLowerHex(byte[] bytes) {
		return toHex(bytes).toLowerCase();
	}

	static String toHex(byte[] bytes) {
		return toHexRange(bytes, 0, bytes.length);
	}

	/**
	 * Each byte is masked to 0..255 and split into two nibbles; for example, byte -81 becomes 175,
	 * giving "AF".
	 */
	static String toHexRange(byte[] bytes, int offset, int length) {
		char[] chars = new char[length * 2];

		for(int i = 0; i < length; ++i) {
			int value = bytes[offset + i] & 255;
			chars[i * 2] = HEX_DIGITS[value >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[value & 15];
		}

		return new String(chars);
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex, or null
	 * after logging a failure.
	 */
	static String md5Hex(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			input = toHex(digest.digest()).toLowerCase();
			return input;
		} catch (Exception e) {
			SttServiceCore.logError("SttUtil", e);
			return null;
		}
	}

	private static boolean aesCrypt(ByteBuffer input, ByteBuffer output, CipherKey cipherKey, IvParameterSpec iv, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Modes 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE. Any failure, such as
			// a short output buffer or bad padding, returns false.
			cipher.init(encrypt?1:2, cipherKey.key, iv);
			cipher.doFinal(input, output);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean aesDecrypt(ByteBuffer input, ByteBuffer output, CipherKey cipherKey, IvParameterSpec iv) {
		return aesCrypt(input, output, cipherKey, iv, false);
	}

	static boolean aesEncrypt(ByteBuffer input, ByteBuffer output, CipherKey cipherKey, IvParameterSpec iv) {
		return aesCrypt(input, output, cipherKey, iv, true);
	}

	static byte[] uuidToBytes(String uuid) {
		return parseHex(uuid.replace("-", ""));
	}

	/**
	 * Reads two characters per byte, so a trailing odd character is ignored: "abc" yields the
	 * single byte 0xAB.
	 */
	static byte[] parseHex(String hex) {
		int length = hex.length() / 2;
		byte[] bytes = new byte[length];

		for(int i = 0; i < length; ++i) {
			int pos = i * 2;
			bytes[i] = Integer.valueOf(hex.substring(pos, pos + 2), 16).byteValue();
		}

		return bytes;
	}

	/**
	 * Expects at least 32 hex characters and splits them into groups of 8, 4, 4, 4 and 12.
	 */
	static String formatUuid(String hex) {
		hex = hex.toLowerCase();
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
	}

	static InetAddress intToInetAddress(int address) {
		try {
			byte[] bytes = new byte[4];

			for(int i = 0; i < 4; ++i) {
				// Takes the least significant byte first, so 0x0100A8C0 becomes 192.168.0.1.
				bytes[i] = (byte)(address >> i * 8 & 255);
			}

			return InetAddress.getByAddress(bytes);
		} catch (Exception e) {
			SttServiceCore.logError("SttUtil", e);
			return null;
		}
	}

	private static short[] resample(int inRate, int outRate, short[] samples) {
		if (inRate == outRate) {
			return samples;
		}

		// Example: 160 samples converted from 8000 to 16000 Hz give 320 outputs with ratio 2, so
		// output i reads source position i / 2.
		int outCount = Math.round((float)samples.length / inRate * outRate);
		float ratio = (float)outCount / samples.length;
		short[] result = new short[outCount];

		for(int i = 0; i < outCount; ++i) {
			float srcPos = i / ratio;
			int srcIdx = (int)srcPos;
			int nextIdx = srcIdx + 1;
			// Clamps the right neighbour at the last sample so the final positions never read past
			// the array.
			if (nextIdx >= samples.length) {
				nextIdx = samples.length - 1;
			}

			// Linear interpolation between neighbouring samples.
			result[i] = (short)(int)((float)samples[srcIdx] + (float)(samples[nextIdx] - samples[srcIdx]) * (srcPos - srcIdx));
		}

		return result;
	}

	/**
	 * Expects network to be already masked to prefixLength. Addresses of a different length, such
	 * as IPv6 against an IPv4 network, never match.
	 */
	static boolean matchesPrefix(InetAddress address, byte[] network, int prefixLength) {
		byte[] bytes = address.getAddress();
		if (network.length != bytes.length) {
			return false;
		} else {
			byte[] masked = applyPrefixMask(bytes, prefixLength);
			return Arrays.equals(masked, network);
		}
	}

	static byte[] applyPrefixMask(byte[] bytes, int prefixLength) {
		if (prefixLength >= 0 && prefixLength <= bytes.length * 8) {
			byte[] masked = Arrays.copyOf(bytes, bytes.length);

			int index = prefixLength / 8;
			if (index < bytes.length) {
				// Keeps the top prefixLength % 8 bits of the boundary byte: with prefix 20, byte 2
				// keeps its upper four bits, and with prefix 16 the 0xFF00 mask leaves byte 2 at
				// zero. Bytes after it are zeroed, and a prefix covering the whole address changes
				// nothing.
				masked[index] = (byte)(255 << 8 - prefixLength % 8 & bytes[index]);
			}

			++index;

			while(index < bytes.length) {
				masked[index] = 0;
				++index;
			}

			return masked;
		} else {
			throw new RuntimeException("IP address with " + bytes.length + " bytes has invalid prefix length " + prefixLength);
		}
	}

	static ByteBuffer resampleAudio(ByteBuffer buffer, int inRate, int outRate, GainSettings settings) {
		int sampleCount = buffer.remaining() / 2;
		short[] samples = new short[sampleCount];
		// Logarithmic gain; values at or below the floor mute the signal.
		double pow = Math.pow(0.005, 1.0 - settings.gain);
		// Gain 1.0 gives factor 1.5 and gain 0.5 gives about 0.106. Gain 0 lands exactly on the
		// 0.005 floor, so the factor is 0.
		double factor = (pow > 0.005 ? pow : 0.0) * 1.5;

		for(int i = 0; i < sampleCount; ++i) {
			// Swaps each sample's bytes relative to the buffer's order, then scales it and clamps
			// it to the 16-bit range.
			samples[i] = Short.reverseBytes(buffer.getShort(i * 2));
			samples[i] = (short)(int)Math.max(Math.min(samples[i] * factor, 32767.0), -32768.0);
		}

		short[] resampled = resample(inRate, outRate, samples);
		ByteBuffer outBuffer = SttServiceCore.obtainBuffer(resampled.length * 2, 5);

		for(int j = 0; j < resampled.length; ++j) {
			outBuffer.putShort(j * 2, Short.reverseBytes(resampled[j]));
		}

		return outBuffer;
	}

	public static class CipherKey {
		final long createdAt = System.currentTimeMillis();
		final SecretKey key;

		CipherKey(SecretKey key) {
			this.key = key;
		}
	}

	static class GainSettings {
		float gain = 1.0F;
	}
}
