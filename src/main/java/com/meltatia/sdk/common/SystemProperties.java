package com.meltatia.sdk.common;

/**
 * Reads Android's system properties.
 */
public class SystemProperties {

	public static String get(String key, String def) {
		// def is returned when the key is not set.
		return android.os.SystemProperties.get(key, def);
	}
}
