package com.unionpay.cloudpos.hsm;

import com.meltatia.DeviceException;
import com.meltatia.hsm.HSMDevice;

/**
 * The HSM's further calls on a UnionPay terminal.
 */
public interface HSMDeviceForUnionpay extends HSMDevice {

	/**
	 * Saves the private key on a CUP-logo terminal; false elsewhere.
	 */
	boolean injectPrivateKey(byte[] bufCert, int dataFormat) throws DeviceException;

	/**
	 * The 8 hex characters that encrypt the unique code and random factor under the app's SM4
	 * key, or null when that key is absent.
	 */
	String getEncryptedUniqueCode(String uniqueCode, String randomFactor) throws DeviceException;

	boolean resetSensorStatus() throws DeviceException;
}
