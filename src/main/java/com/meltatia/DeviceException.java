package com.meltatia;

/**
 * Thrown by a device when a call cannot be carried out. The code tells why: -1 wrong state, -2 not
 * supported, -3 a request is pending, -4 no request pending, -5 no permission, -6 operation
 * failed, -7 bad argument, -8 timed out, -9 cancelled.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public DeviceException(int code) {
		// The code is part of the message, so the message still names it once getCode is no longer
		// at hand.
		this(code, "Device error, code = " + code);
	}

	/**
	 * A failed operation described by its message; its code is -6.
	 */
	public DeviceException(String message) {
		// Use the int constructors when the cause is one of the other codes.
		this(-6, message);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
