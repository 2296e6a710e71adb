package com.meltatia.sdk.util;

public class StringUtility {

	/**
	 * The first len bytes in hex, separated by spaces, for logs.
	 */
	public static String ByteArrayToString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		// A len beyond data.length throws, and a len of 0 gives no output.
		for (int i = 0; i < len; i++)
			sb.append(i == 0 ? "" : " ").append(String.format("%02X", data[i]));
		return sb.toString();
	}
}
