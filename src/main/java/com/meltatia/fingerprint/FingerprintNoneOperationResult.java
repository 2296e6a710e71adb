package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * During an enrollment: the sensor reports that no finger is on it.
 */
public interface FingerprintNoneOperationResult extends OperationResult {

	/**
	 * The enrollment information that came with this sensor report.
	 */
	int getEnrollInfo();
}
