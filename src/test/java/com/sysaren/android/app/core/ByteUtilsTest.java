package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
	@Test
	public void hexParsing() {
		assertArrayEquals(new byte[]{0, -1, 127}, ByteUtils.parseHex("00FF7f"));
		// an odd trailing digit is dropped
		assertArrayEquals(new byte[]{0x12}, ByteUtils.parseHex("123"));
		assertEquals("00FF7F", ByteUtils.toHex(new byte[]{0, -1, 127}));
		assertEquals("ff7f", ByteUtils.toHexRange(new byte[]{0, -1, 127}, 1, 2).toLowerCase());
		assertEquals(16, ByteUtils.uuidToBytes("0123abcd-0123-abcd-0123-abcd0123abcd").length);
	}
}
