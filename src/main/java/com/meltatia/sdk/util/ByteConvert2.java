package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteConvert2 {

	/**
	 * The first len bytes of data.
	 */
	public static byte[] subByteArray(byte[] data, int len) {
		return subByteArray(data, 0, len);
	}

	public static byte[] subByteArray(byte[] data, int offset, int len) {
		return Arrays.copyOfRange(data, offset, offset + len);
	}
}
