package com.meltatia;

/**
 * The code of the DeviceException that a call throws.
 */
public final class Codes {

	public interface Call {
		void run() throws Exception;
	}

	public static int code(Call call) throws Exception {
		try {
			call.run();
		} catch (DeviceException e) {
			return e.getCode();
		}
		// A call that returns normally fails the test. Other exceptions pass straight through.
		throw new AssertionError("no DeviceException");
	}
}
