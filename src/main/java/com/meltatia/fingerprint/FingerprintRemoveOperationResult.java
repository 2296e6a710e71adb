package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * During an enrollment: the sensor reports that a finger was removed.
 */
public interface FingerprintRemoveOperationResult extends OperationResult {

	/**
	 * The enrollment information that came with this sensor report.
	 */
	int getEnrollInfo();
}
