package com.meltatia.sdk.util;

public class ByteConvertStringUtil {

	/**
	 * Two hex digits a byte, in upper or lower case.
	 */
	public static String bytesToHexString(byte[] data, boolean upperCase) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format(upperCase ? "%02X" : "%02x", b));
		return sb.toString();
	}
}
