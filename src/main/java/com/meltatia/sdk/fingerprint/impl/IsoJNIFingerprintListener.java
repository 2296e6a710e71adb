package com.meltatia.sdk.fingerprint.impl;

/**
 * The ISO module's report of the sensor during an enrollment: 0 no finger, 1 pressed, 2 removed.
 */
public interface IsoJNIFingerprintListener {

	/**
	 * The ISO module calls this with one of the three status values.
	 */
	void callbackStatus(int info);
}
