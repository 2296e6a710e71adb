package com.meltatia.sdk.util;

/**
 * A negative native result packs two codes: the low byte of -result is the software code
 * (errno-like, 13 no permission, 110 timeout) and the next byte is the hardware code. Both come
 * back negated.
 */
public class ErrorCode {

	public static int transfer2SoftWareErrorCode(int result) {
		// Example: -0x1A6E (-6766) gives software -110 and hardware -26.
		return -((-result) & 0xFF);
	}

	public static int transfer2HardWareErrorCode(int result) {
		// Bits above the second byte are dropped.
		return -(((-result) >> 8) & 0xFF);
	}
}
