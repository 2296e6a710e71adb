package com.meltatia.sdk.helper;

import com.meltatia.sdk.common.SystemProperties;

public class TerminalHelper {

	/**
	 * The terminal type that the system property ro.meltatia.terminal_type sets; -1 where it is
	 * not set. Types 0 and 3 have an external PIN pad.
	 */
	public static int getTerminalType() {
		try {
			// trim lets a value padded with spaces parse. Any value that is not a number also
			// gives -1.
			return Integer.parseInt(SystemProperties.get("ro.meltatia.terminal_type", "-1").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
