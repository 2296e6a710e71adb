package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteUtil {

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * CODE128 data for GS k 73: an even run of digits in code set C, two digits a byte ("{C"),
	 * anything else in code set B ("{B", with "{" written "{{").
	 */
	public static byte[] generateDataForCode128(byte[] data) {
		// new String and getBytes use the platform charset, UTF-8 on Android.
		String text = new String(data);
		// Set C needs digit pairs, so "12345", being odd, goes as set B.
		if (text.length() >= 2 && text.length() % 2 == 0 && text.matches("[0-9]+")) {
			byte[] result = new byte[2 + text.length() / 2];
			result[0] = '{';
			result[1] = 'C';
			for (int i = 0; i < text.length() / 2; i++)
				result[2 + i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2));
			return result;
		}
		// A literal { is doubled so the printer does not read it as a code set switch.
		return concat(new byte[] { '{', 'B' }, text.replace("{", "{{").getBytes());
	}
}
