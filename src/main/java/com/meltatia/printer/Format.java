package com.meltatia.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * Print attributes by name: bold, size, align, reverse, inversion, and HRI-location for barcodes.
 */
public class Format {

	/**
	 * Setting a name a second time replaces its value. Names are case-sensitive.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The value set for a name, or null.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}
}
