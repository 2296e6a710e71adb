package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteConvert {

	/**
	 * The int held in four bytes from offset, most significant first when bigEndian is true.
	 */
	public static int byte2int4(byte[] data, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Bytes 01 00 00 00 give 16777216 big-endian and 1 little-endian.
			int b = data[offset + (bigEndian ? i : 3 - i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	/**
	 * The first len bytes of data.
	 */
	public static byte[] subByteArray(byte[] data, int len) {
		return subByteArray(data, 0, len);
	}

	public static byte[] subByteArray(byte[] data, int offset, int len) {
		// Pads with zeros when offset + len passes the end, and throws for a negative len.
		return Arrays.copyOfRange(data, offset, offset + len);
	}
}
